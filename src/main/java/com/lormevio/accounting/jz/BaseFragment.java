/*
 * Shared base for the main screen's tabs that ties Rx subscriptions to the fragment's view rather
 * than to the fragment, and lets the host forward back presses and skin changes.
 */
package com.lormevio.accounting.jz;

import android.widget.Toast;

import android.support.v4.app.Fragment;

import com.lormevio.accounting.utils.Logger;

import rx.Subscription;
import rx.subscriptions.CompositeSubscription;

/**
 * Base of the main screen's tabs: subscriptions released with the view, toasts, back handling and
 * the skin refresh.
 */
public class BaseFragment extends Fragment {
    protected final Logger log = new Logger(getClass().getSimpleName());
    private CompositeSubscription subscriptions = new CompositeSubscription();

    public void addSubscription(Subscription subscription) {
        // onDestroyView unsubscribes the bag, and a fragment can get a new view later, so a fresh
        // bag replaces it; adding to the unsubscribed one would cancel the new subscription at
        // once.
        if (subscriptions.isUnsubscribed()) {
            subscriptions = new CompositeSubscription();
        }
        subscriptions.add(subscription);
    }

    public void showToast(String message) {
        // getContext is null while the fragment is detached, and the toast is then dropped.
        if (getContext() != null) {
            Toast.makeText(getContext().getApplicationContext(), message, Toast.LENGTH_SHORT).show();
        }
    }

    /** Returns true when the tab consumed the back press. */
    public boolean onBackPressed() {
        return false;
    }

    /** Re-applies the skin to this tab's views. */
    protected void refreshSkin() {
    }

    /** Called by the main screen when the skin changed. */
    public void onSkinChanged() {
        // A tab without a view has nothing to restyle and is skipped.
        if (getView() != null) {
            refreshSkin();
        }
    }

    @Override
    public void onDestroyView() {
        subscriptions.unsubscribe();
        super.onDestroyView();
    }
}
