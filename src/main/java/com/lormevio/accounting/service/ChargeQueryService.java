/*
 * Runs the read-only charge queries behind the day, month, search and fund-account screens. Each
 * public method returns an Observable built with fromCallable, so the SQL runs only on
 * subscription, on the subscribing thread. Raw SQL is used where dates or sums are needed, and
 * ORMLite query builders with SelectArg values elsewhere. Builder results all pass through toItems
 * to become ChargeItemData, and queryDayCharges leaves out the bill ids from the transferBillIds
 * sub-query.
 */
package com.lormevio.accounting.service;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;
import com.lormevio.accounting.data.ChargeItemData;
import com.lormevio.accounting.db.BillType;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserCharge;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import rx.Observable;

/**
 * Queries of charges by day, month, words, fund account and bill type. Deleted rows
 * (operatortype 2) are never returned; charges come with their bill type and fund account loaded.
 */
public class ChargeQueryService {

    /** The distinct dates ("yyyy-MM-dd") in the month (1-based) that have charges of the book. */
    public Observable<List<String>> queryMonthCharges(final Context context, final User user, final int year, final int month, final String booksId) {
        return Observable.fromCallable(new Callable<List<String>>() {
            @Override
            public List<String> call() throws Exception {
                // Transfers are left out, as the day list leaves them out.
                String sql = "select distinct uc.cbilldate from bk_user_charge uc join bk_bill_type bt on bt.id = uc.ibillid"
                        + " where uc.cuserid = ? and uc.cbooksid = ? and uc.operatortype != 2 and bt.istate != 2"
                        + " and strftime('%Y-%m', uc.cbilldate) = ? order by uc.cbilldate";
                // The month is zero-padded to match strftime's output: year 2026 and month 3 give
                // "2026-03".
                String yearMonth = String.format(Locale.US, "%04d-%02d", year, month);
                // Raw results come back as string arrays, and column 0 is the only selected
                // column, so each row yields one date.
                List<String[]> rows = chargeDao(context).queryRaw(sql, user.getUserId(), booksId, yearMonth).getResults();
                List<String> dates = new ArrayList<>(rows.size());
                for (String[] row : rows) {
                    dates.add(row[0]);
                }
                return dates;
            }
        });
    }

    /** The book's charges on that day, transfers left out. */
    public Observable<List<ChargeItemData>> queryDayCharges(final Context context, final User user, final Date date, final String booksId) {
        return Observable.fromCallable(new Callable<List<ChargeItemData>>() {
            @Override
            public List<ChargeItemData> call() throws Exception {
                Dao<UserCharge, String> dao = chargeDao(context);
                QueryBuilder<UserCharge, String> builder = dao.queryBuilder();
                // SelectArg binds the values as parameters. The notIn sub-query removes every
                // charge whose bill id belongs to a transfer bill type.
                builder.where().eq(UserCharge.C_USER_ID, new SelectArg(user.getUserId()))
                        .and().eq(UserCharge.C_BOOKS_ID, new SelectArg(booksId))
                        .and().eq(UserCharge.C_DATE, new SelectArg(date))
                        .and().ne(UserCharge.C_OPERATOR_TYPE, 2)
                        .and().notIn(UserCharge.C_BILL_ID, transferBillIds(context));
                // Same-day charges are ordered by update time, most recently changed first.
                builder.orderBy(UserCharge.C_UPDATE_TIME, false);
                return toItems(builder.query());
            }
        });
    }

    /** {income, spending} of the book on that day. */
    public Observable<double[]> queryDayTotals(final Context context, final User user, final Date date, final String booksId) {
        return Observable.fromCallable(new Callable<double[]>() {
            @Override
            public double[] call() throws Exception {
                // One pass gives both sums. Bill itype 0 counts as income and any other itype as
                // spending, with transfers and deleted charges left out.
                String sql = "select sum(case when bt.itype = 0 then uc.imoney else 0 end),"
                        + " sum(case when bt.itype != 0 then uc.imoney else 0 end)"
                        + " from bk_user_charge uc join bk_bill_type bt on bt.id = uc.ibillid"
                        + " where uc.cuserid = ? and uc.cbooksid = ? and uc.cbilldate = ? and uc.operatortype != 2 and bt.istate != 2";
                // The day string must match the stored cbilldate text exactly, so the format is
                // fixed to yyyy-MM-dd with Locale.US.
                String day = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date);
                Object[] row = chargeDao(context).queryRaw(sql, new DataType[]{DataType.DOUBLE_OBJ, DataType.DOUBLE_OBJ},
                        user.getUserId(), booksId, day).getFirstResult();
                // SQL sum over no rows yields null, so a day without charges gives 0 instead of
                // failing on the unboxing.
                double income = row == null || row[0] == null ? 0 : (Double) row[0];
                double spending = row == null || row[1] == null ? 0 : (Double) row[1];
                return new double[]{income, spending};
            }
        });
    }

    /** The book's charges whose memo or bill type name holds the words, newest first. */
    public Observable<List<ChargeItemData>> searchCharges(final Context context, final User user, final String booksId, final String words) {
        return Observable.fromCallable(new Callable<List<ChargeItemData>>() {
            @Override
            public List<ChargeItemData> call() throws Exception {
                // The words are trimmed and wrapped for LIKE, so " taxi " becomes "%taxi%". words
                // must not be null, and a blank search gives "%%", which matches any non-null memo
                // or name.
                String pattern = "%" + words.trim() + "%";
                QueryBuilder<BillType, String> named = DBHelper.getInstance(context).getBillTypeDao().queryBuilder();
                // A sub-query of the ids of bill types whose name matches, so a charge can match
                // by its category name as well as by its memo.
                named.selectColumns(BillType.C_ID).where().like("cname", new SelectArg(pattern));
                QueryBuilder<UserCharge, String> builder = chargeDao(context).queryBuilder();
                // One and() joins all four conditions, and the last is itself an or of the memo
                // match and the bill id match. Transfers are not excluded here.
                Where<UserCharge, String> where = builder.where();
                where.and(where.eq(UserCharge.C_USER_ID, new SelectArg(user.getUserId())),
                        where.eq(UserCharge.C_BOOKS_ID, new SelectArg(booksId)),
                        where.ne(UserCharge.C_OPERATOR_TYPE, 2),
                        where.or(where.like(UserCharge.C_MEMO, new SelectArg(pattern)), where.in(UserCharge.C_BILL_ID, named)));
                // Newest bill date comes first, and within a day the most recently updated charge.
                builder.orderBy(UserCharge.C_DATE, false).orderBy(UserCharge.C_UPDATE_TIME, false);
                return toItems(builder.query());
            }
        });
    }

    /** The bill types a user picks (state 1) of that kind: 0 income, 1 spending, in their order. */
    public Observable<List<BillType>> getBillTypes(final Context context, final int type) {
        return Observable.fromCallable(new Callable<List<BillType>>() {
            @Override
            public List<BillType> call() throws Exception {
                QueryBuilder<BillType, String> builder = DBHelper.getInstance(context).getBillTypeDao().queryBuilder();
                // Filters only by istate 1 and the given itype, with no user or book condition, so
                // every caller gets the same list.
                builder.where().eq("istate", 1).and().eq("itype", type);
                return builder.orderBy("iorder", true).query();
            }
        });
    }

    /** The user's charges on that fund account, transfers included, newest first. */
    public Observable<List<ChargeItemData>> getFundAccountCharges(final Context context, final User user, final String fundId) {
        return Observable.fromCallable(new Callable<List<ChargeItemData>>() {
            @Override
            public List<ChargeItemData> call() throws Exception {
                QueryBuilder<UserCharge, String> builder = chargeDao(context).queryBuilder();
                // Filters by user and fund id only, so charges of every book are returned. No
                // bill-type filter applies, which keeps transfers in.
                builder.where().eq(UserCharge.C_USER_ID, new SelectArg(user.getUserId()))
                        .and().eq(UserCharge.C_FID, new SelectArg(fundId))
                        .and().ne(UserCharge.C_OPERATOR_TYPE, 2);
                builder.orderBy(UserCharge.C_DATE, false).orderBy(UserCharge.C_UPDATE_TIME, false);
                return toItems(builder.query());
            }
        });
    }

    private static Dao<UserCharge, String> chargeDao(Context context) throws SQLException {
        return DBHelper.getInstance(context).getUserChargeDao();
    }

    /** A sub-query of the ids of the transfer bill types (state 2). */
    private static QueryBuilder<BillType, String> transferBillIds(Context context) throws SQLException {
        QueryBuilder<BillType, String> builder = DBHelper.getInstance(context).getBillTypeDao().queryBuilder();
        // Selecting only the id column lets the builder serve as the right-hand side of notIn.
        builder.selectColumns(BillType.C_ID).where().eq("istate", 2);
        return builder;
    }

    /**
     * Wraps each charge in a ChargeItemData, keeping the query's order.
     */
    private static List<ChargeItemData> toItems(List<UserCharge> charges) {
        List<ChargeItemData> items = new ArrayList<>(charges.size());
        for (UserCharge charge : charges) {
            items.add(new ChargeItemData(charge));
        }
        return items;
    }
}
