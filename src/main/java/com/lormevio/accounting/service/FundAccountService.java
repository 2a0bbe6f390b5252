package com.lormevio.accounting.service;

import android.content.Context;

import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.LoanOwed;
import com.lormevio.accounting.db.Remind;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserCharge;

import java.util.List;

import rx.Observable;

/**
 * The user's fund accounts.
 */
public class FundAccountService {

    /** The user's non-deleted fund accounts in display order. */
    public Observable<List<FundAccount>> getFundAccounts(Context context, User user) {
        throw new UnsupportedOperationException("TODO");
    }

    /** One account of the user, with its parent loaded. */
    public Observable<FundAccount> getFundAccount(Context context, User user, String fundId) {
        throw new UnsupportedOperationException("TODO");
    }

    /** Saves each account's display order; the count of changed rows. */
    public Observable<Integer> updateFundAccountOrder(Context context, List<FundAccount> accounts) {
        throw new UnsupportedOperationException("TODO");
    }

    /** Marks the account deleted, and its charges too when deleteCharges. */
    public Observable<Integer> deleteFundAccount(Context context, FundAccount account, boolean deleteCharges) {
        throw new UnsupportedOperationException("TODO");
    }

    /** Marks a loan account deleted with its loans and reminders, and the charges when deleteCharges. */
    public Observable<Integer> deleteLoanFundAccount(Context context, User user, FundAccount account, List<LoanOwed> loans,
                                                     List<Remind> reminders, List<UserCharge> charges, boolean deleteCharges) {
        throw new UnsupportedOperationException("TODO");
    }
}
