/*
 * Checks two MainActivity-side details: a new intent asking for the sync loading screen starts it
 * exactly once, and switching FundAccountAdapter to sort mode refreshes every row except the
 * position passed in.
 */
package com.lormevio.accounting.jz;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import com.lormevio.accounting.adapter.FundAccountAdapter;
import com.lormevio.accounting.data.FundAccountMoney;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;

import java.util.*;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SyncLoadingAndSortRefreshTest {

    @Test
    public void syncLoadingScreenStartsOnce() {
        var c = Robolectric.buildActivity(MainActivity.class).setup();
        // newIntent delivers the extra to the running activity, as a second launch would.
        c.newIntent(new Intent().putExtra("fragment", "accountFragment_loading"));
        assertEquals(SyncLoadingActivity.class.getName(), shadowOf(c.get()).getNextStartedActivity().getComponent().getClassName());
        // The queue is empty after one read, so only one launch happened.
        assertNull(shadowOf(c.get()).getNextStartedActivity());
    }

    @Test
    public void sortModeRefreshStaysInsideTheList() {
        var adapter = new FundAccountAdapter(new RecyclerView(JZApp.getAppContext()));
        FundAccountMoney m = new FundAccountMoney("f", "a", "", "ic_fund", "#ff0000", 0d, 1, "1");
        // Four identical items are enough, since only positions are checked.
        adapter.setItems(Arrays.asList(m, m, m, m), false);
        List<String> seen = new ArrayList<>();
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeChanged(int start, int count, Object payload) {
                seen.add(start + ":" + count);
            }
        });
        adapter.changeMode(FundAccountAdapter.MODE_SORT, 1);
        // Position 1, the one passed to changeMode, is left out: ranges 0..0 and 2..3 are
        // reported.
        assertEquals("[0:1, 2:2]", seen.toString());
    }
}
