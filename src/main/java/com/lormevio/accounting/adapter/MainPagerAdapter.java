/*
 * Feeds a ViewPager through FragmentPagerAdapter. Each page's fragment is built with
 * Fragment.instantiate from the class name at the same index, and the page count is the array
 * length. FragmentPagerAdapter keeps fragments it has already created in the fragment manager, so
 * getItem runs only when a page's fragment does not exist yet.
 */
package com.lormevio.accounting.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

/**
 * The main screen's tabs: one fragment per class name, created with Fragment.instantiate.
 */
public class MainPagerAdapter extends FragmentPagerAdapter {
    private final FragmentActivity activity;
    private final String[] fragmentClassNames;

    public MainPagerAdapter(FragmentActivity activity, FragmentManager fm, String[] fragmentClassNames) {
        super(fm);
        this.activity = activity;
        this.fragmentClassNames = fragmentClassNames;
    }

    @Override
    public Fragment getItem(int position) {
        // Each name must be a Fragment subclass with a public no-argument constructor, because
        // instantiate creates it by reflection.
        return Fragment.instantiate(activity, fragmentClassNames[position]);
    }

    @Override
    public int getCount() {
        return fragmentClassNames.length;
    }

    /** Called while the pager scrolls between position and position + 1; the tabs need nothing then. */
    public void onTabScrolled(int position, float positionOffset) {
    }

    /** Called when a tab is selected; its fragment learns it through setUserVisibleHint. */
    public void onTabSelected(int position) {
    }
}
