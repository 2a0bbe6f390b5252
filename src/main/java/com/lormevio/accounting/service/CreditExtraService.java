/*
 * Works out the state of each credit card and marks credit cards deleted, through the DBHelper
 * DAOs. getAccountDetails loads the user's live cards, derives dates for each with onDay and
 * nextDay, and sums one bill period's spending with raw SQL. deleteCreditExtra takes one new
 * version from FundAccountService and hands it, with the card's id, to the FundAccountService
 * helpers inside a single transaction. Both do their work only when the returned Observable is
 * subscribed.
 */
package com.lormevio.accounting.service;

import android.content.Context;

import com.lormevio.accounting.data.AccountDetail;
import com.lormevio.accounting.db.CreditExtra;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.utils.AppUtils;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.SelectArg;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import rx.Observable;

/**
 * Credit-card details.
 */
public class CreditExtraService {

    /** Marks the credit card and its account deleted, and the account's charges too when deleteCharges. */
    public Observable<Integer> deleteCreditExtra(Context context, final CreditExtra extra, final boolean deleteCharges) {
        final Context tmp = context.getApplicationContext();
        return Observable.fromCallable(new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                final DBHelper helper = DBHelper.getInstance(tmp);
                // The version and time are taken once, before the transaction, so every row this
                // deletion touches gets the same stamp.
                final long version = FundAccountService.nextVersion(tmp, extra.getUserId());
                final Date now = new Date();
                // Both steps commit together, or roll back together if either throws. The result
                // is the sum of the counts both report.
                return TransactionManager.callInTransaction(helper.getConnectionSource(), new Callable<Integer>() {
                    @Override
                    public Integer call() throws Exception {
                        int count = FundAccountService.markDeleted(helper.getCreditExtraDao(), "cfundid", extra.getCreditId(), version, now);
                        return count + FundAccountService.markAccountDeleted(helper, extra.getCreditId(), version, now, deleteCharges);
                    }
                });
            }
        });
    }

    /**
     * The state of each of the user's credit cards today: days to the next bill day and repayment
     * day, and the last bill (the latest bill day up to today): its month and its spending, from
     * the day after the bill day before it up to that bill day.
     */
    public Observable<List<AccountDetail>> getAccountDetails(Context context, final User user) {
        final Context tmp = context.getApplicationContext();
        return Observable.fromCallable(new Callable<List<AccountDetail>>() {
            @Override
            public List<AccountDetail> call() throws Exception {
                DBHelper helper = DBHelper.getInstance(tmp);
                List<CreditExtra> extras = helper.getCreditExtraDao().queryBuilder().where()
                        .eq("cuserid", new SelectArg(user.getUserId())).and().ne("operatortype", 2).query();
                Calendar today = Calendar.getInstance();
                // With the time cleared, the comparisons and day counts below work on whole days.
                AppUtils.clearTime(today);
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                // The period bounds are yyyy-MM-dd strings, which sort in date order. The lower
                // bound is exclusive and the upper inclusive, and only bill itype 1 counts.
                String sql = "select sum(uc.imoney) from bk_user_charge uc join bk_bill_type bt on bt.id = uc.ibillid"
                        + " where uc.ifunsid = ? and uc.operatortype != 2 and bt.itype = 1 and uc.cbilldate > ? and uc.cbilldate <= ?";
                List<AccountDetail> details = new ArrayList<>(extras.size());
                for (CreditExtra extra : extras) {
                    Calendar nextBill = nextDay(today, extra.getBillDay());
                    Calendar nextRepay = nextDay(today, extra.getRepaymentDay());
                    Calendar lastBill = onDay(today, 0, extra.getBillDay());
                    // A bill day still ahead this month means the last bill was last month. On
                    // 2026-03-10 with bill day 15, lastBill moves from 2026-03-15 to 2026-02-15.
                    if (lastBill.after(today)) {
                        lastBill = onDay(today, -1, extra.getBillDay());
                    }
                    // Continuing the example, billBefore is 2026-01-15. The sum then covers
                    // 2026-01-16 through 2026-02-15, and the reported month is 2.
                    Calendar billBefore = onDay(lastBill, -1, extra.getBillDay());
                    // sum over no matching rows gives null, which becomes 0 below.
                    Object money = helper.getUserChargeDao().queryRaw(sql, new DataType[]{DataType.DOUBLE}, extra.getCreditId(),
                            format.format(billBefore.getTime()), format.format(lastBill.getTime())).getFirstResult()[0];
                    details.add(new AccountDetail(extra, (int) AppUtils.daysBetween(today.getTime(), nextBill.getTime()),
                            (int) AppUtils.daysBetween(today.getTime(), nextRepay.getTime()), lastBill.get(Calendar.MONTH) + 1,
                            money == null ? 0 : (Double) money));
                }
                return details;
            }
        });
    }

    /** That day (kept within the month) of the month monthOffset months from the given day's. */
    private static Calendar onDay(Calendar from, int monthOffset, int day) {
        Calendar c = (Calendar) from.clone();
        // The month step starts from day 1, a day every month has. The day is then clamped to the
        // target month's length: from 2026-01-31 with offset 1 and day 31, the result is
        // 2026-02-28. Days below 1 become 1.
        c.set(Calendar.DAY_OF_MONTH, 1);
        c.add(Calendar.MONTH, monthOffset);
        c.set(Calendar.DAY_OF_MONTH, Math.max(1, Math.min(day, c.getActualMaximum(Calendar.DAY_OF_MONTH))));
        return c;
    }

    /** The first date from today on that falls on that day of a month. */
    private static Calendar nextDay(Calendar today, int day) {
        Calendar c = onDay(today, 0, day);
        // A day equal to today counts as upcoming. On 2026-03-15 with day 15 it returns today,
        // giving 0 days; on 2026-03-20 it returns 2026-04-15.
        return c.before(today) ? onDay(today, 1, day) : c;
    }
}
