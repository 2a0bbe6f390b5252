package com.lormevio.accounting.service;

import android.content.Context;

import com.lormevio.accounting.data.ChargeItemData;
import com.lormevio.accounting.db.BooksType;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserCharge;

import java.util.Date;
import java.util.List;

import rx.Observable;

/**
 * Reads a user's charges for the home tab, budgets and transfers. Deleted charges (operatortype 2) never count.
 */
public class UserChargeService {

    /**
     * The book's charges (newest first) on the pageDays latest days that have charges before the
     * date (exclusive); a null date starts from the newest. Transfer charges (bill state 2) are
     * left out.
     */
    public Observable<List<ChargeItemData>> getChargeItems(Context context, User user, Date before, int pageDays, String booksId) {
        throw new UnsupportedOperationException("TODO");
    }

    /** {income, spending} of the book in the month of date. */
    public Observable<double[]> getMonthIncomeAndSpend(Context context, User user, String booksId, Date date) {
        throw new UnsupportedOperationException("TODO");
    }

    /**
     * Spending of the book between start and end (whole days, inclusive): billType "all" for all
     * spending, else one bill type id.
     */
    public Observable<Double> getChargeMoney(Context context, User user, BooksType books, Date start, Date end, String billType) {
        throw new UnsupportedOperationException("TODO");
    }

    /** The non-deleted charges whose type id (cid) is typeId, such as the two charges of a transfer. */
    public Observable<List<UserCharge>> getChargesByTypeId(Context context, String typeId) {
        throw new UnsupportedOperationException("TODO");
    }

    /** The user's non-deleted transfer out charges (type 4, bill "4"), newest first. */
    public Observable<List<UserCharge>> getTransferCharges(Context context, User user) {
        throw new UnsupportedOperationException("TODO");
    }
}
