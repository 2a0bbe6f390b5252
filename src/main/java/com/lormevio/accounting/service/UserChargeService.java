package com.lormevio.accounting.service;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.stmt.QueryBuilder;
import com.lormevio.accounting.data.ChargeItemData;
import com.lormevio.accounting.db.BillType;
import com.lormevio.accounting.db.BooksType;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserCharge;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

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
    public Observable<List<ChargeItemData>> getChargeItems(Context context, final User user, final Date before, final int pageDays, final String booksId) {
        final Context app = context.getApplicationContext();
        return Observable.fromCallable(new Callable<List<ChargeItemData>>() {
            @Override
            public List<ChargeItemData> call() throws Exception {
                DBHelper helper = DBHelper.getInstance(app);
                Dao<UserCharge, String> dao = helper.getUserChargeDao();
                List<String> args = new ArrayList<>();
                args.add(user.getUserId());
                args.add(booksId);
                String sql = "select distinct uc.cbilldate from bk_user_charge uc join bk_bill_type bt on bt.id = uc.ibillid"
                        + " where uc.cuserid = ? and uc.cbooksid = ? and uc.operatortype != 2 and bt.istate != 2";
                // The strict < drops the before day itself, so passing the oldest day of one page
                // yields the following days with no overlap.
                if (before != null) {
                    sql += " and uc.cbilldate < ?";
                    args.add(day(before));
                }
                // Newest first, so the first pageDays rows are the latest days.
                sql += " order by uc.cbilldate desc";
                List<String> days = new ArrayList<>();
                GenericRawResults<String[]> rows = dao.queryRaw(sql, args.toArray(new String[args.size()]));
                try {
                    for (String[] row : rows) {
                        // Reading stops after pageDays rows; with pageDays 0 or less no day is
                        // taken and the empty list is returned.
                        if (days.size() >= pageDays) {
                            break;
                        }
                        days.add(row[0]);
                    }
                } finally {
                    // Releases the raw results even when the loop breaks early or throws.
                    rows.close();
                }
                List<ChargeItemData> items = new ArrayList<>();
                if (days.isEmpty()) {
                    return items;
                }
                // The page's days are the latest ones, so the range from its oldest to its newest
                // day holds exactly them.
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
                // The ids of istate 2 bill types as a subquery, so the same charges are left out
                // here as in the day query above.
                QueryBuilder<BillType, String> transfers = helper.getBillTypeDao().queryBuilder();
                transfers.selectColumns(BillType.C_ID).where().eq("istate", 2);
                QueryBuilder<UserCharge, String> qb = dao.queryBuilder();
                // Example: pageDays 3 with charge days on the 10th, 9th, 7th and 4th takes the
                // 10th, 9th and 7th, and the range from the 7th to the 10th holds only those.
                qb.where().eq(UserCharge.C_USER_ID, user.getUserId())
                        .and().eq(UserCharge.C_BOOKS_ID, booksId)
                        .and().ne(UserCharge.C_OPERATOR_TYPE, 2)
                        .and().ge(UserCharge.C_DATE, format.parse(days.get(days.size() - 1)))
                        .and().le(UserCharge.C_DATE, format.parse(days.get(0)))
                        .and().notIn(UserCharge.C_BILL_ID, transfers);
                // Within one day, the charges added later come first.
                qb.orderBy(UserCharge.C_DATE, false).orderBy(UserCharge.C_C_ADD_DATE, false);
                for (UserCharge charge : qb.query()) {
                    items.add(new ChargeItemData(charge));
                }
                return items;
            }
        });
    }

    /** {income, spending} of the book in the month of date. */
    public Observable<double[]> getMonthIncomeAndSpend(Context context, final User user, final String booksId, final Date date) {
        final Context app = context.getApplicationContext();
        return Observable.fromCallable(new Callable<double[]>() {
            @Override
            public double[] call() throws Exception {
                Calendar c = Calendar.getInstance();
                c.setTime(date);
                // Example: a date in March gives start as the 1st of March and end as the 1st of
                // April; the query's < end keeps all of March and nothing after it.
                c.set(Calendar.DAY_OF_MONTH, 1);
                String start = day(c.getTime());
                c.add(Calendar.MONTH, 1);
                String end = day(c.getTime());
                // itype 0 goes to income and every other itype to spending, so the two sums split
                // all non-transfer charges.
                String sql = "select sum(case when bt.itype = 0 then uc.imoney else 0 end), sum(case when bt.itype = 0 then 0 else uc.imoney end)"
                        + " from bk_user_charge uc join bk_bill_type bt on bt.id = uc.ibillid where uc.cuserid = ? and uc.cbooksid = ?"
                        + " and uc.operatortype != 2 and bt.istate != 2 and uc.cbilldate >= ? and uc.cbilldate < ?";
                // DOUBLE_OBJ types make each sum a Double, or null when no charge matched.
                Object[] row = DBHelper.getInstance(app).getUserChargeDao().queryRaw(sql,
                        new DataType[]{DataType.DOUBLE_OBJ, DataType.DOUBLE_OBJ}, user.getUserId(), booksId, start, end).getFirstResult();
                return new double[]{toDouble(row[0]), toDouble(row[1])};
            }
        });
    }

    /**
     * Spending of the book between start and end (whole days, inclusive): billType "all" for all
     * spending, else one bill type id.
     */
    public Observable<Double> getChargeMoney(Context context, final User user, final BooksType books, final Date start, final Date end, final String billType) {
        final Context app = context.getApplicationContext();
        return Observable.fromCallable(new Callable<Double>() {
            @Override
            public Double call() throws Exception {
                List<String> args = new ArrayList<>();
                args.add(user.getUserId());
                args.add(books.getBooksId());
                // Both ends are cut to their day, and <= takes in the whole end day.
                args.add(day(start));
                args.add(day(end));
                String sql = "select sum(uc.imoney) from bk_user_charge uc join bk_bill_type bt on bt.id = uc.ibillid"
                        + " where uc.cuserid = ? and uc.cbooksid = ? and uc.operatortype != 2 and bt.itype != 0 and bt.istate != 2"
                        + " and uc.cbilldate >= ? and uc.cbilldate <= ?";
                // Any value other than the literal "all" is taken as one bill id; the spending
                // condition still applies, so an income bill id sums to 0.
                if (!"all".equals(billType)) {
                    sql += " and uc.ibillid = ?";
                    args.add(billType);
                }
                Object[] row = DBHelper.getInstance(app).getUserChargeDao().queryRaw(sql,
                        new DataType[]{DataType.DOUBLE_OBJ}, args.toArray(new String[args.size()])).getFirstResult();
                return toDouble(row[0]);
            }
        });
    }

    /** The non-deleted charges whose type id (cid) is typeId, such as the two charges of a transfer. */
    public Observable<List<UserCharge>> getChargesByTypeId(Context context, final String typeId) {
        final Context app = context.getApplicationContext();
        return Observable.fromCallable(new Callable<List<UserCharge>>() {
            @Override
            public List<UserCharge> call() throws Exception {
                QueryBuilder<UserCharge, String> qb = DBHelper.getInstance(app).getUserChargeDao().queryBuilder();
                // No user filter: the match is on cid alone.
                qb.where().eq(UserCharge.C_TYPE_ID, typeId).and().ne(UserCharge.C_OPERATOR_TYPE, 2);
                return qb.query();
            }
        });
    }

    /** The user's non-deleted transfer out charges (type 4, bill "4"), newest first. */
    public Observable<List<UserCharge>> getTransferCharges(Context context, final User user) {
        final Context app = context.getApplicationContext();
        return Observable.fromCallable(new Callable<List<UserCharge>>() {
            @Override
            public List<UserCharge> call() throws Exception {
                QueryBuilder<UserCharge, String> qb = DBHelper.getInstance(app).getUserChargeDao().queryBuilder();
                // All four conditions must hold, so transfer charges with any other bill id are
                // not listed.
                qb.where().eq(UserCharge.C_USER_ID, user.getUserId())
                        .and().eq(UserCharge.C_TYPE, UserCharge.TYPE_TRANSFER)
                        .and().eq(UserCharge.C_BILL_ID, "4")
                        .and().ne(UserCharge.C_OPERATOR_TYPE, 2);
                // Newest day first; within a day, the latest update first.
                qb.orderBy(UserCharge.C_DATE, false).orderBy(UserCharge.C_UPDATE_TIME, false);
                return qb.query();
            }
        });
    }

    /** The day of a date as the charges store it, "yyyy-MM-dd". */
    private static String day(Date date) {
        // A new formatter per call, since SimpleDateFormat is not thread-safe and these queries
        // run on whatever thread subscribes.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(date);
    }

    /**
     * Maps a raw sum to a double: null, which sum gives over no rows, becomes 0; any other value
     * must be a Number.
     */
    private static double toDouble(Object value) {
        return value == null ? 0 : ((Number) value).doubleValue();
    }
}
