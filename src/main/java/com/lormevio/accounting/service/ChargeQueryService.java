package com.lormevio.accounting.service;

import android.content.Context;

import com.lormevio.accounting.data.ChargeItemData;
import com.lormevio.accounting.db.BillType;
import com.lormevio.accounting.db.User;

import java.util.Date;
import java.util.List;

import rx.Observable;

/**
 * Queries of charges by day, month, words, fund account and bill type.
 */
public class ChargeQueryService {

    /** The distinct dates ("yyyy-MM-dd") in the month (1-based) that have charges of the book. */
    public Observable<List<String>> queryMonthCharges(Context context, User user, int year, int month, String booksId) {
        throw new UnsupportedOperationException("TODO");
    }

    /** The book's charges on that day, transfers left out. */
    public Observable<List<ChargeItemData>> queryDayCharges(Context context, User user, Date date, String booksId) {
        throw new UnsupportedOperationException("TODO");
    }

    /** {income, spending} of the book on that day. */
    public Observable<double[]> queryDayTotals(Context context, User user, Date date, String booksId) {
        throw new UnsupportedOperationException("TODO");
    }

    /** The book's charges whose memo or bill type name holds the words, newest first. */
    public Observable<List<ChargeItemData>> searchCharges(Context context, User user, String booksId, String words) {
        throw new UnsupportedOperationException("TODO");
    }

    /** The bill types a user picks (state 1) of that kind: 0 income, 1 spending, in their order. */
    public Observable<List<BillType>> getBillTypes(Context context, int type) {
        throw new UnsupportedOperationException("TODO");
    }

    /** The user's charges on that fund account, transfers included, newest first. */
    public Observable<List<ChargeItemData>> getFundAccountCharges(Context context, User user, String fundId) {
        throw new UnsupportedOperationException("TODO");
    }
}
