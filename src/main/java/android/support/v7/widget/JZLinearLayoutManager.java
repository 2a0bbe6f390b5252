/*
 * Adds a lookup of the first child view lying wholly inside the list's bounds, scanning the
 * attached children from index 0 forward and skipping partly visible ones.
 */
package android.support.v7.widget;

import android.content.Context;
import android.view.View;

/**
 * A LinearLayoutManager that also hands out the first completely visible child view. It lives in
 * this package to use LinearLayoutManager's package-private findOneVisibleChild.
 */
public class JZLinearLayoutManager extends LinearLayoutManager {

    public JZLinearLayoutManager(Context context) {
        super(context);
    }

    /** The first child view that is completely visible, or null. */
    public View findFirstCompletelyVisibleItemView() {
        return findOneVisibleChild(0, getChildCount(), true, false);
    }
}
