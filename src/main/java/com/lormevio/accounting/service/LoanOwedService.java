package com.lormevio.accounting.service;

import android.content.Context;

import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.LoanOwed;
import com.lormevio.accounting.db.User;

import java.util.List;

import rx.Observable;

/**
 * Loans.
 */
public class LoanOwedService {

    /** The user's non-deleted loans on that loan account. */
    public Observable<List<LoanOwed>> getLoanOweds(Context context, User user, FundAccount account) {
        throw new UnsupportedOperationException("TODO");
    }
}
