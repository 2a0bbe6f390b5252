/*
 * Reads the loans recorded against one loan fund account for one user, as a deferred Observable
 * query that runs on subscription.
 */
package com.lormevio.accounting.service;

import android.content.Context;

import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.LoanOwed;
import com.lormevio.accounting.db.User;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;

import java.util.List;
import java.util.concurrent.Callable;

import rx.Observable;

/**
 * Loans.
 */
public class LoanOwedService {

    /** The user's non-deleted loans on that loan account, latest borrowed first. */
    public Observable<List<LoanOwed>> getLoanOweds(Context context, final User user, final FundAccount account) {
        final Context tmp = context.getApplicationContext();
        return Observable.fromCallable(new Callable<List<LoanOwed>>() {
            @Override
            public List<LoanOwed> call() throws Exception {
                QueryBuilder<LoanOwed, String> query = DBHelper.getInstance(tmp).getLoanOwedDao().queryBuilder();
                // Rows must match both the user and the loan account, and deleted ones
                // (operatortype 2) are dropped; the list is empty, not null, when none match.
                query.where().eq("cuserid", new SelectArg(user.getUserId())).and().eq("loanfundid", new SelectArg(account.getFundId()))
                        .and().ne("operatortype", 2);
                // Descending cborrowdate puts the most recent loan first.
                return query.orderBy("cborrowdate", false).query();
            }
        });
    }
}
