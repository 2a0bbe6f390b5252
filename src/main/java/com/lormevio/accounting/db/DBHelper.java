/*
 * Opens the app's SQLite database through ORMLite and, when the database is first created, builds
 * every entity table and seeds the fixed rows. getInstance hands out one helper per application
 * context. The typed DAO getters return ORMLite's DAO for each entity, and callers use these for
 * all reads and writes. onCreate runs only when the database does not exist yet, so changes to the
 * seed reach only fresh databases.
 */
package com.lormevio.accounting.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

/**
 * The app's database: one table per entity, with the bill types and top-level fund accounts that
 * the code refers to by id.
 */
public class DBHelper extends OrmLiteSqliteOpenHelper {
    private static final String DB_NAME = "accounting.db";
    private static final int DB_VERSION = 1;
    /**
     * Tables are created in this order. Listing an entity class here is what gives it a table on a
     * fresh database.
     */
    private static final Class<?>[] TABLES = {User.class, BooksType.class, BillType.class, FundAccount.class,
            Member.class, UserCharge.class, MemberCharge.class, AutoConfig.class, ChargeImage.class, CreditExtra.class,
            CreditRepayment.class, LoanOwed.class, Remind.class, Budget.class, TransferCycle.class};

    private static DBHelper instance;
    private final Context appContext;

    /** One helper per application; a new application (as in each test) opens its own. */
    public static synchronized DBHelper getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.appContext != app) {
            instance = new DBHelper(app);
        }
        return instance;
    }

    private DBHelper(Context context) {
        // A null cursor factory makes SQLite use its default cursors.
        super(context, DB_NAME, null, DB_VERSION);
        appContext = context;
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            for (Class<?> table : TABLES) {
                // An exception on any table ends the loop and skips the seeding, because it jumps
                // to the catch below.
                TableUtils.createTable(connectionSource, table);
            }
            Dao<BillType, String> billTypes = getBillTypeDao();
            // itype 0 adds to a balance; istate 2 is the transfer pair, 0 the system types, 1 the
            // categories a user picks.
            String[][] bills = {{"1", "平账收入", "0", "0"}, {"2", "平账支出", "1", "0"}, {"3", "转入", "0", "2"},
                    {"4", "转出", "1", "2"}, {"5", "借贷变更收入", "0", "0"}, {"6", "借贷变更支出", "1", "0"},
                    {"7", "借贷利息收入", "0", "0"}, {"8", "借贷利息支出", "1", "0"},
                    {"1001", "餐饮", "1", "1"}, {"1002", "购物", "1", "1"}, {"1003", "交通", "1", "1"},
                    {"1004", "娱乐", "1", "1"}, {"1005", "居家", "1", "1"}, {"1006", "医疗", "1", "1"},
                    {"2001", "工资", "0", "1"}, {"2002", "奖金", "0", "1"}, {"2003", "理财", "0", "1"},
                    {"2004", "其他", "0", "1"}};
            // Colors cycle by seed position: "1001" at index 8 gets colors[8 % 6], which is
            // "#7ed321".
            String[] colors = {"#fd8b7b", "#f5a623", "#7ed321", "#4a90e2", "#9b59b6", "#50e3c2"};
            for (int i = 0; i < bills.length; i++) {
                String[] b = bills[i];
                // The icon follows the type column, with "0" getting the income icon and anything
                // else the spend icon. The seed index also serves as the sort order.
                billTypes.create(new BillType(b[0], b[1], Integer.parseInt(b[2]), Integer.parseInt(b[3]),
                        "0".equals(b[2]) ? "ic_bill_income" : "ic_bill_spend", colors[i % colors.length], i));
            }
            Dao<FundAccount, String> funds = getFundAccountDao();
            // Top-level accounts are created without a parent or user. These are the ids that user
            // accounts point to as their parent.
            String[][] parents = {{"1", "现金"}, {"2", "储蓄卡"}, {"3", "信用卡"}, {"4", "网络账户"},
                    {"10", "借出款"}, {"11", "欠款"}};
            for (int i = 0; i < parents.length; i++) {
                FundAccount parent = new FundAccount(parents[i][0]);
                parent.setAccountName(parents[i][1]);
                parent.setIcon("ic_fund");
                parent.setColor(colors[i % colors.length]);
                // Order and color come from position, not from the id: "10" at index 4 gets order
                // 4 and colors[4].
                parent.setOrder(i);
                funds.create(parent);
            }
        } catch (SQLException e) {
            // onCreate cannot declare SQLException, so a failure is wrapped and ends the database
            // creation with an unchecked exception.
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
    }

    public Dao<User, String> getUserDao() throws SQLException {
        return getDao(User.class);
    }

    public Dao<BooksType, String> getBooksTypeDao() throws SQLException {
        return getDao(BooksType.class);
    }

    public Dao<BillType, String> getBillTypeDao() throws SQLException {
        return getDao(BillType.class);
    }

    public Dao<FundAccount, String> getFundAccountDao() throws SQLException {
        return getDao(FundAccount.class);
    }

    public Dao<Member, String> getMemberDao() throws SQLException {
        return getDao(Member.class);
    }

    public Dao<UserCharge, String> getUserChargeDao() throws SQLException {
        return getDao(UserCharge.class);
    }

    public Dao<MemberCharge, String> getMemberChargeDao() throws SQLException {
        return getDao(MemberCharge.class);
    }

    public Dao<AutoConfig, String> getAutoConfigDao() throws SQLException {
        return getDao(AutoConfig.class);
    }

    public Dao<ChargeImage, String> getChargeImageDao() throws SQLException {
        return getDao(ChargeImage.class);
    }

    public Dao<CreditExtra, String> getCreditExtraDao() throws SQLException {
        return getDao(CreditExtra.class);
    }

    public Dao<CreditRepayment, String> getCreditRepaymentDao() throws SQLException {
        return getDao(CreditRepayment.class);
    }

    public Dao<LoanOwed, String> getLoanOwedDao() throws SQLException {
        return getDao(LoanOwed.class);
    }

    public Dao<Remind, String> getRemindDao() throws SQLException {
        return getDao(Remind.class);
    }

    public Dao<Budget, String> getBudgetDao() throws SQLException {
        return getDao(Budget.class);
    }
}
