package com.lormevio.accounting.service;

import android.content.Context;

import com.lormevio.accounting.db.User;

import java.util.Calendar;

import rx.Observable;

/**
 * Income and spending totals.
 */
public class StatisticsService {

    /**
     * {income, spending} of the user's book (booksId null: all books) over a segment: 1 the month
     * of start, 2 the year of start, 3 all time, 4 the days from start to end inclusive. Transfers
     * are left out.
     */
    public Observable<double[]> getTotalStatistics(Context context, Calendar start, int segmentType, User user, String booksId, Calendar end) {
        throw new UnsupportedOperationException("TODO");
    }
}
