package com.lormevio.accounting.service;

import android.content.Context;

import com.lormevio.accounting.db.CreditExtra;

import rx.Observable;

/**
 * Credit-card details.
 */
public class CreditExtraService {

    /** Marks the credit card and its account deleted, and the account's charges too when deleteCharges. */
    public Observable<Integer> deleteCreditExtra(Context context, CreditExtra extra, boolean deleteCharges) {
        throw new UnsupportedOperationException("TODO");
    }
}
