/*
 * Sums a user's income and spending from the charge table with one raw SQL query, joined to bill
 * types to tell income from spending and to drop transfers. The query is built step by step with
 * optional book and date filters, each adding its placeholder and its matching argument in the
 * same order, so the argument list always lines up with the question marks.
 */
package com.lormevio.accounting.service;

import android.content.Context;

import com.j256.ormlite.dao.GenericRawResults;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.User;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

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
    public Observable<double[]> getTotalStatistics(final Context context, final Calendar start, final int segmentType,
                                                   final User user, final String booksId, final Calendar end) {
        return Observable.fromCallable(new Callable<double[]>() {
            @Override
            public double[] call() throws Exception {
                // bill types of state 2 are the transfer pair; itype 0 is income, any other spending
                StringBuilder sql = new StringBuilder("select sum(case when bt.itype = 0 then uc.imoney else 0 end),"
                        + " sum(case when bt.itype != 0 then uc.imoney else 0 end)"
                        + " from bk_user_charge uc join bk_bill_type bt on bt.id = uc.ibillid"
                        + " where uc.cuserid = ? and uc.operatortype != 2 and bt.istate != 2");
                List<String> args = new ArrayList<>();
                args.add(user.getUserId());
                // A null booksId adds no filter, so charges of every book count.
                if (booksId != null) {
                    sql.append(" and uc.cbooksid = ?");
                    args.add(booksId);
                }
                // Any segment other than 3 adds a date range; a value outside 1, 2 and 4 leaves
                // both ends at start, so it sums that single day.
                if (segmentType != 3) {
                    Calendar from = (Calendar) start.clone();
                    Calendar to = (Calendar) (segmentType == 4 ? end.clone() : start.clone());
                    if (segmentType == 1) {
                        from.set(Calendar.DAY_OF_MONTH, 1);
                        // Example: a start on the 15th of a 30-day month gives a range from the
                        // 1st to the 30th of that month.
                        to.set(Calendar.DAY_OF_MONTH, to.getActualMaximum(Calendar.DAY_OF_MONTH));
                    } else if (segmentType == 2) {
                        from.set(Calendar.DAY_OF_YEAR, 1);
                        // getActualMaximum gives 365 or 366, so the range ends on the last day of
                        // the year.
                        to.set(Calendar.DAY_OF_YEAR, to.getActualMaximum(Calendar.DAY_OF_YEAR));
                    }
                    // yyyy-MM-dd strings sort in date order, so comparing them as text in SQL
                    // keeps whole days, inclusive at both ends.
                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                    sql.append(" and uc.cbilldate >= ? and uc.cbilldate <= ?");
                    args.add(format.format(from.getTime()));
                    args.add(format.format(to.getTime()));
                }
                GenericRawResults<String[]> results = DBHelper.getInstance(context).getUserChargeDao()
                        .queryRaw(sql.toString(), args.toArray(new String[args.size()]));
                // The aggregate gives one row whose sums are null when no charge matched; the loop
                // below turns a null into 0 and also leaves both totals at 0 if the row is
                // missing.
                String[] row = results.getFirstResult();
                results.close();
                double[] totals = new double[2];
                for (int i = 0; row != null && i < 2; i++) {
                    totals[i] = row[i] == null ? 0 : Double.parseDouble(row[i]);
                }
                return totals;
            }
        });
    }
}
