package com.lormevio.accounting.service;

import android.content.Context;

import com.lormevio.accounting.data.CategoryFormItem;
import com.lormevio.accounting.data.MemberFormItem;
import com.lormevio.accounting.db.User;

import java.util.Calendar;
import java.util.List;

import rx.Observable;

/**
 * The reports: sums by category or member over a segment (see StatisticsService).
 */
public class FormService {

    /** Sums of the bill types of that kind (type = bill itype: 0 income, 1 spending), largest first. */
    public Observable<List<CategoryFormItem>> getCategoryForms(Context context, Calendar start, int segmentType, User user, int type, String booksId, Calendar end) {
        throw new UnsupportedOperationException("TODO");
    }

    /** Sums of the members' shares of charges of that kind, largest first. */
    public Observable<List<MemberFormItem>> getMemberForms(Context context, Calendar start, int segmentType, User user, int type, String booksId, Calendar end) {
        throw new UnsupportedOperationException("TODO");
    }

    /** {income, spending} over the segment. */
    public Observable<double[]> getTotals(Context context, Calendar start, int segmentType, User user, String booksId, Calendar end) {
        throw new UnsupportedOperationException("TODO");
    }
}
