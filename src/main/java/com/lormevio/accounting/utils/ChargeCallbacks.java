package com.lormevio.accounting.utils;

/**
 * Callbacks of the home tab's charge list.
 */
public class ChargeCallbacks {

    /**
     * What ChargeAdapter asks of the screen that shows it.
     */
    public interface OnChargeListener {
        /**
         * Called when the list shows its last rows and more may follow: the listener loads the
         * page after ChargeAdapter.getLastDate() (the home tab's back handler does exactly that)
         * and returns true.
         */
        boolean onBackPressed();
    }
}
