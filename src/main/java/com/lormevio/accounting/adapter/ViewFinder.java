/*
 * Casts the result of findViewById to whatever type the call site assigns. A wrong type fails
 * there with ClassCastException, and a missing id gives null.
 */
package com.lormevio.accounting.adapter;

import android.view.View;

/**
 * Looks up a view under a root without a cast at the call site.
 */
public class ViewFinder {

    @SuppressWarnings("unchecked")
    public static <T extends View> T find(View root, int id) {
        return (T) root.findViewById(id);
    }
}
