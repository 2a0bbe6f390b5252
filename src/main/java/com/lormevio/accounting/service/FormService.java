/*
 * Builds the report data: per-category and per-member sums with their shares of the total, and the
 * charge lists behind a chosen category or member. The sums use raw SQL whose where clause and
 * bound values come from where(), which adds to a shared args list in the same order as its
 * placeholders. The charge lists use ORMLite builders starting from chargeWhere. Both helpers turn
 * the segment into a day range through segmentRange, and every public query runs only when its
 * Observable is subscribed.
 */
package com.lormevio.accounting.service;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.lormevio.accounting.data.CategoryFormItem;
import com.lormevio.accounting.data.ChargeItemData;
import com.lormevio.accounting.data.FormItem;
import com.lormevio.accounting.data.MemberFormItem;
import com.lormevio.accounting.db.BillType;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.MemberCharge;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserCharge;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import rx.Observable;

/**
 * The reports: sums by category or member over a segment (see StatisticsService): 1 the month of
 * start, 2 the year of start, 3 all time, 4 the days from start to end inclusive. Transfers (bill
 * state 2) and deleted rows are left out.
 */
public class FormService {

    /** Sums of the bill types of that kind (type = bill itype: 0 income, 1 spending), largest first. */
    public Observable<List<CategoryFormItem>> getCategoryForms(Context context, final Calendar start, final int segmentType, final User user, final int type, final String booksId, final Calendar end) {
        final Context tmp = context.getApplicationContext();
        return Observable.fromCallable(new Callable<List<CategoryFormItem>>() {
            @Override
            public List<CategoryFormItem> call() throws Exception {
                // where() fills this list in placeholder order, so the SQL string and its values
                // are made together before the query runs.
                List<String> args = new ArrayList<>();
                // Rows are grouped by bill type id. Each group sums the charge amounts, and the
                // groups come out by descending sum.
                String sql = "select bt.id, bt.cname, bt.cicoin, bt.ccolor, sum(uc.imoney) money from bk_user_charge uc"
                        + " join bk_bill_type bt on bt.id = uc.ibillid"
                        + where(user, type, booksId, segmentType, start, end, args)
                        + " group by bt.id order by money desc";
                Dao<UserCharge, String> dao = DBHelper.getInstance(tmp).getUserChargeDao();
                // The DataType list gives one type per selected column, in order, so it must
                // change whenever the select list does.
                List<Object[]> rows = dao.queryRaw(sql, new DataType[]{DataType.STRING, DataType.STRING, DataType.STRING,
                        DataType.STRING, DataType.DOUBLE}, args.toArray(new String[args.size()])).getResults();
                List<CategoryFormItem> items = new ArrayList<>();
                for (Object[] row : rows) {
                    items.add(new CategoryFormItem((String) row[0], (String) row[1], (String) row[2], (String) row[3], (Double) row[4]));
                }
                // Ratios are filled in after all rows are read, since they need the grand total.
                return withRatios(items);
            }
        });
    }

    /** Sums of the members' shares of charges of that kind, largest first. */
    public Observable<List<MemberFormItem>> getMemberForms(Context context, final Calendar start, final int segmentType, final User user, final int type, final String booksId, final Calendar end) {
        final Context tmp = context.getApplicationContext();
        return Observable.fromCallable(new Callable<List<MemberFormItem>>() {
            @Override
            public List<MemberFormItem> call() throws Exception {
                List<String> args = new ArrayList<>();
                // Each member charge row carries a member id and an amount. Joining back to the
                // charge and bill type lets the same where() filters apply. The extra
                // mc.operatortype condition is appended with and, which works because where()
                // always starts with its own where.
                String sql = "select m.cmemberid, m.cname, m.ccolor, sum(mc.imoney) money from bk_member_charge mc"
                        + " join bk_user_charge uc on uc.ichargeid = mc.ichargeid"
                        + " join bk_bill_type bt on bt.id = uc.ibillid"
                        + " join bk_member m on m.cmemberid = mc.cmemberid"
                        + where(user, type, booksId, segmentType, start, end, args)
                        + " and mc.operatortype != 2 group by m.cmemberid order by money desc";
                Dao<UserCharge, String> dao = DBHelper.getInstance(tmp).getUserChargeDao();
                List<Object[]> rows = dao.queryRaw(sql, new DataType[]{DataType.STRING, DataType.STRING, DataType.STRING,
                        DataType.DOUBLE}, args.toArray(new String[args.size()])).getResults();
                List<MemberFormItem> items = new ArrayList<>();
                for (Object[] row : rows) {
                    items.add(new MemberFormItem((String) row[0], (String) row[1], (String) row[2], (Double) row[3]));
                }
                return withRatios(items);
            }
        });
    }

    /** {income, spending} over the segment. */
    public Observable<double[]> getTotals(Context context, Calendar start, int segmentType, User user, String booksId, Calendar end) {
        // Delegates unchanged to StatisticsService.getTotalStatistics.
        return DataManager.getInstance().getStatisticsService().getTotalStatistics(context, start, segmentType, user, booksId, end);
    }

    /** The charges of one bill type over the segment, newest first (booksId null: all books). */
    public Observable<List<ChargeItemData>> getCategoryCharges(Context context, final User user, final String booksId, final String billId,
                                                               final Calendar start, final int segmentType, final Calendar end) {
        final Context tmp = context.getApplicationContext();
        return Observable.fromCallable(new Callable<List<ChargeItemData>>() {
            @Override
            public List<ChargeItemData> call() throws Exception {
                QueryBuilder<UserCharge, String> query = DBHelper.getInstance(tmp).getUserChargeDao().queryBuilder();
                // chargeWhere returns its Where, so the bill id condition can be chained with and.
                chargeWhere(query, user, booksId, segmentType, start, end).and().eq(UserCharge.C_BILL_ID, billId);
                return toItems(query);
            }
        });
    }

    /**
     * The charges of that kind (bill itype) in which the member has a share, over the segment,
     * newest first (booksId null: all books).
     */
    public Observable<List<ChargeItemData>> getMemberCharges(Context context, final User user, final String booksId, final String memberId, final int type,
                                                             final Calendar start, final int segmentType, final Calendar end) {
        final Context tmp = context.getApplicationContext();
        return Observable.fromCallable(new Callable<List<ChargeItemData>>() {
            @Override
            public List<ChargeItemData> call() throws Exception {
                DBHelper helper = DBHelper.getInstance(tmp);
                QueryBuilder<MemberCharge, String> members = helper.getMemberChargeDao().queryBuilder();
                // A sub-query of the charge ids in which the member has a share row that is not
                // operatortype 2.
                members.selectColumns(MemberCharge.C_CHARGE_ID).where().eq(MemberCharge.C_MEMBER_ID, memberId)
                        .and().ne(MemberCharge.C_OPERATOR_TYPE, 2);
                QueryBuilder<BillType, String> bills = helper.getBillTypeDao().queryBuilder();
                // A sub-query of the bill ids of the requested kind, with transfers (state 2) left
                // out.
                bills.selectColumns(BillType.C_ID).where().eq("itype", type).and().ne("istate", 2);
                QueryBuilder<UserCharge, String> query = helper.getUserChargeDao().queryBuilder();
                // A charge is listed only when it appears in both sub-queries.
                chargeWhere(query, user, booksId, segmentType, start, end)
                        .and().in(UserCharge.C_CHARGE_ID, members).and().in(UserCharge.C_BILL_ID, bills);
                return toItems(query);
            }
        });
    }

    /**
     * The first and last day of the segment, or null for all time (segment 3). Example: segment 1
     * with start 2026-03-15 gives 2026-03-01 and 2026-03-31.
     */
    static Date[] segmentRange(int segmentType, Calendar start, Calendar end) {
        Calendar from;
        Calendar to;
        // Segments 1 and 2 work the same way: move to the first day of the month or year, add one
        // month or year, then step back a day. With start 2026-03-15 and segment 2, that gives
        // 2026-01-01, then 2027-01-01, then 2026-12-31.
        if (segmentType == 1 || segmentType == 2) {
            // start is cloned, so the caller's Calendar is left unchanged.
            from = (Calendar) start.clone();
            from.set(segmentType == 1 ? Calendar.DAY_OF_MONTH : Calendar.DAY_OF_YEAR, 1);
            to = (Calendar) from.clone();
            to.add(segmentType == 1 ? Calendar.MONTH : Calendar.YEAR, 1);
            to.add(Calendar.DAY_OF_MONTH, -1);
        } else if (segmentType == 4) {
            // start and end are used as given, including their time of day. Only getTime is read
            // from them, so they are not changed.
            from = start;
            to = end;
        } else {
            // Segment 3 and any other value give null, which means no date condition.
            return null;
        }
        return new Date[]{from.getTime(), to.getTime()};
    }

    /** The shared where clause of the sums; its values go to args. */
    private static String where(User user, int type, String booksId, int segmentType, Calendar start, Calendar end, List<String> args) {
        // The conditions that are always present come first, so every later part can start with
        // and.
        StringBuilder sql = new StringBuilder(" where uc.cuserid = ? and uc.operatortype != 2 and bt.istate != 2 and bt.itype = ?");
        args.add(user.getUserId());
        args.add(String.valueOf(type));
        // A null booksId adds no book condition, so all books are summed.
        if (booksId != null) {
            sql.append(" and uc.cbooksid = ?");
            args.add(booksId);
        }
        Date[] range = segmentRange(segmentType, start, end);
        if (range != null) {
            // Dates are compared as yyyy-MM-dd text against date(uc.cbilldate), so both ends are
            // whole days. Segment 1 at 2026-03-15 adds 2026-03-01 and 2026-03-31.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
            sql.append(" and date(uc.cbilldate) >= ? and date(uc.cbilldate) <= ?");
            args.add(format.format(range[0]));
            args.add(format.format(range[1]));
        }
        return sql.toString();
    }

    /** The user's live charges of the book and segment; transfers are excluded by the callers' bill filters. */
    private static Where<UserCharge, String> chargeWhere(QueryBuilder<UserCharge, String> query, User user, String booksId,
                                                         int segmentType, Calendar start, Calendar end) throws SQLException {
        // The ordering is set here, so every charge list shares it: newest bill date first, then
        // latest update.
        query.orderBy(UserCharge.C_DATE, false).orderBy(UserCharge.C_UPDATE_TIME, false);
        Where<UserCharge, String> where = query.where();
        where.eq(UserCharge.C_USER_ID, user.getUserId()).and().ne(UserCharge.C_OPERATOR_TYPE, 2);
        if (booksId != null) {
            where.and().eq(UserCharge.C_BOOKS_ID, booksId);
        }
        Date[] range = segmentRange(segmentType, start, end);
        // between is inclusive at both ends, and the range values are Date objects compared
        // against the charge date column.
        if (range != null) {
            where.and().between(UserCharge.C_DATE, range[0], range[1]);
        }
        return where;
    }

    private static List<ChargeItemData> toItems(QueryBuilder<UserCharge, String> query) throws SQLException {
        List<ChargeItemData> items = new ArrayList<>();
        // Runs the built query and wraps each charge, keeping its order.
        for (UserCharge charge : query.query()) {
            items.add(new ChargeItemData(charge));
        }
        return items;
    }

    /** Sets each item's share of the items' total. */
    static <T extends FormItem> List<T> withRatios(List<T> items) {
        // Two passes: first the total, then each share. Items of 30 and 70 get 0.3 and 0.7, while
        // an empty list or a zero total gives ratio 0, never a division by zero.
        double total = 0;
        for (FormItem item : items) {
            total += item.getMoney();
        }
        for (FormItem item : items) {
            item.setRatio(total == 0 ? 0 : (float) (item.getMoney() / total));
        }
        return items;
    }
}
