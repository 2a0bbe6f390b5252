/*
 * Reads, reorders, recolours and soft-deletes a user's fund accounts and the loans, reminders and
 * charges tied to them, each public method wrapping its work in Observable.fromCallable so nothing
 * touches the database until subscription. Every write first asks nextVersion for one version
 * number, then builds its updates with stamped, so all rows touched in one call share that version
 * and timestamp. Multi-row writes run inside TransactionManager.callInTransaction, so an exception
 * leaves none of the rows changed. markAccountDeleted serves both delete paths; the loan path
 * passes false to it and deletes only the charges handed in.
 */
package com.lormevio.accounting.service;

import android.content.Context;

import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.LoanOwed;
import com.lormevio.accounting.db.MemberCharge;
import com.lormevio.accounting.db.Remind;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserCharge;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import rx.Observable;

/**
 * The user's fund accounts. Values go to SQL as arguments (SelectArg). Writes follow the row
 * conventions: operatortype 1 changed, 2 deleted (rows are never removed), iversion = the user's
 * sync version + 1, cwritedate = now.
 */
public class FundAccountService {

    /** The user's non-deleted fund accounts in display order. */
    public Observable<List<FundAccount>> getFundAccounts(Context context, final User user) {
        // Only the application context is kept, so the deferred callable holds no reference to a
        // shorter-lived context such as an Activity.
        final Context tmp = context.getApplicationContext();
        // fromCallable reruns the query on every subscription, on whatever scheduler the caller
        // picks.
        return Observable.fromCallable(new Callable<List<FundAccount>>() {
            @Override
            public List<FundAccount> call() throws Exception {
                QueryBuilder<FundAccount, String> query = DBHelper.getInstance(tmp).getFundAccountDao().queryBuilder();
                // Only deleted rows (operatortype 2) are skipped; rows of any other operatortype
                // are returned.
                query.where().eq(FundAccount.C_USER_ID, new SelectArg(user.getUserId())).and().ne("operatortype", 2);
                // Ascending iorder gives the order the user arranged, the value
                // updateFundAccountOrder saves.
                return query.orderBy("iorder", true).query();
            }
        });
    }

    /** One account of the user, with its parent loaded; an unknown id fails through onError. */
    public Observable<FundAccount> getFundAccount(Context context, final User user, final String fundId) {
        final Context tmp = context.getApplicationContext();
        return Observable.fromCallable(new Callable<FundAccount>() {
            @Override
            public FundAccount call() throws Exception {
                // Both the id and the owner must match, so an id that belongs to another user also
                // ends in the exception below; operatortype is not checked, so a deleted account
                // is still returned.
                FundAccount account = DBHelper.getInstance(tmp).getFundAccountDao().queryBuilder().where()
                        .eq(FundAccount.C_ID, new SelectArg(fundId)).and().eq(FundAccount.C_USER_ID, new SelectArg(user.getUserId())).queryForFirst();
                // Throwing inside the callable makes fromCallable deliver the exception to onError
                // instead of emitting null.
                if (account == null) {
                    throw new IllegalArgumentException("fund account not found: " + fundId);
                }
                return account;
            }
        });
    }

    /** Saves each account's display order (iorder); the count of changed rows. */
    public Observable<Integer> updateFundAccountOrder(Context context, final List<FundAccount> accounts) {
        final Context tmp = context.getApplicationContext();
        return Observable.fromCallable(new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                // The empty check must come first, since the version below is read from the first
                // account's user.
                if (accounts.isEmpty()) {
                    return 0;
                }
                final DBHelper helper = DBHelper.getInstance(tmp);
                // Read once, before the transaction, so every account's row gets the same version.
                final long version = nextVersion(tmp, accounts.get(0).getUser().getUserId());
                final Date now = new Date();
                // Inside one transaction, either every order is saved or, on an exception, none
                // is.
                return TransactionManager.callInTransaction(helper.getConnectionSource(), new Callable<Integer>() {
                    @Override
                    public Integer call() throws Exception {
                        int count = 0;
                        for (FundAccount account : accounts) {
                            // A fresh builder per account, since each carries its own where
                            // clause; update returns the rows matched, so an unknown fund id adds
                            // 0.
                            UpdateBuilder<FundAccount, String> update = stamped(helper.getFundAccountDao(), 1, version, now);
                            update.updateColumnValue("iorder", new SelectArg(account.getOrder()));
                            update.where().eq(FundAccount.C_ID, new SelectArg(account.getFundId()));
                            count += update.update();
                        }
                        return count;
                    }
                });
            }
        });
    }

    /** Saves the account's card colour ("#rrggbb"); the count of changed rows. */
    public Observable<Integer> updateFundAccountColor(Context context, final FundAccount account, final String color) {
        final Context tmp = context.getApplicationContext();
        return Observable.fromCallable(new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                // A single-row update, so it runs without a transaction; the result is 0 when no
                // row has that id.
                long version = nextVersion(tmp, account.getUser().getUserId());
                UpdateBuilder<FundAccount, String> update = stamped(DBHelper.getInstance(tmp).getFundAccountDao(), 1, version, new Date());
                update.updateColumnValue("ccolor", new SelectArg(color));
                update.where().eq(FundAccount.C_ID, new SelectArg(account.getFundId()));
                return update.update();
            }
        });
    }

    /** Marks the account deleted, and its charges too when deleteCharges; the count of changed rows. */
    public Observable<Integer> deleteFundAccount(Context context, final FundAccount account, final boolean deleteCharges) {
        final Context tmp = context.getApplicationContext();
        return Observable.fromCallable(new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                final DBHelper helper = DBHelper.getInstance(tmp);
                // Computed before the transaction starts, since nextVersion blocks on its own
                // query.
                final long version = nextVersion(tmp, account.getUser().getUserId());
                final Date now = new Date();
                return TransactionManager.callInTransaction(helper.getConnectionSource(), new Callable<Integer>() {
                    @Override
                    public Integer call() throws Exception {
                        return markAccountDeleted(helper, account.getFundId(), version, now, deleteCharges);
                    }
                });
            }
        });
    }

    /**
     * Marks a loan account deleted with its loans and reminders, and the given charges (with their
     * member rows) when deleteCharges; the count of changed rows.
     */
    public Observable<Integer> deleteLoanFundAccount(Context context, final User user, final FundAccount account, final List<LoanOwed> loans,
                                                     final List<Remind> reminders, final List<UserCharge> charges, final boolean deleteCharges) {
        final Context tmp = context.getApplicationContext();
        return Observable.fromCallable(new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                final DBHelper helper = DBHelper.getInstance(tmp);
                final long version = nextVersion(tmp, user.getUserId());
                final Date now = new Date();
                return TransactionManager.callInTransaction(helper.getConnectionSource(), new Callable<Integer>() {
                    @Override
                    public Integer call() throws Exception {
                        // false here: charges are deleted only from the list passed in, not every
                        // charge on the account.
                        int count = markAccountDeleted(helper, account.getFundId(), version, now, false);
                        for (LoanOwed loan : loans) {
                            // Each id may match several rows; all of them are stamped and counted.
                            count += markDeleted(helper.getLoanOwedDao(), "loanid", loan.getLoanId(), version, now);
                        }
                        for (Remind remind : reminders) {
                            count += markDeleted(helper.getRemindDao(), "cremindid", remind.getRemindId(), version, now);
                        }
                        if (deleteCharges) {
                            for (UserCharge charge : charges) {
                                count += markDeleted(helper.getUserChargeDao(), UserCharge.C_CHARGE_ID, charge.getChargeId(), version, now);
                                // The member rows of each charge are marked too, but not added to
                                // the returned count.
                                markDeleted(helper.getMemberChargeDao(), MemberCharge.C_CHARGE_ID, charge.getChargeId(), version, now);
                            }
                        }
                        return count;
                    }
                });
            }
        });
    }

    /** The user's sync version + 1, the version every write is stamped with. */
    static long nextVersion(Context context, String userId) {
        // Blocks the calling thread until the version query finishes; a version of 0 makes the
        // writes carry 1.
        return DataManager.getInstance().getUserService().getVersion(context, userId).toBlocking().first() + 1;
    }

    /** An update that sets operatortype, iversion and cwritedate. */
    static <T> UpdateBuilder<T, String> stamped(Dao<T, String> dao, int operationType, long version, Date now) throws SQLException {
        UpdateBuilder<T, String> update = dao.updateBuilder();
        // operatortype is set as a literal, while the version and date go in as bound arguments.
        update.updateColumnValue("operatortype", operationType);
        update.updateColumnValue("iversion", new SelectArg(version));
        update.updateColumnValue("cwritedate", new SelectArg(now));
        return update;
    }

    /** Marks the rows whose column equals value deleted. */
    static <T> int markDeleted(Dao<T, String> dao, String column, Object value, long version, Date now) throws SQLException {
        UpdateBuilder<T, String> update = stamped(dao, 2, version, now);
        // Every row matching the column is stamped, not just the first.
        update.where().eq(column, new SelectArg(value));
        return update.update();
    }

    /**
     * Marks the account deleted and, when deleteCharges, its non-deleted charges with their member
     * rows; the count of changed account and charge rows.
     */
    static int markAccountDeleted(DBHelper helper, String fundId, long version, Date now, boolean deleteCharges) throws SQLException {
        // count starts at 1 when the account row exists, 0 otherwise.
        int count = markDeleted(helper.getFundAccountDao(), FundAccount.C_ID, fundId, version, now);
        if (deleteCharges) {
            Dao<UserCharge, String> chargeDao = helper.getUserChargeDao();
            // The member rows go first: they are found through the charges not yet deleted.
            QueryBuilder<UserCharge, String> charges = chargeDao.queryBuilder().selectColumns(UserCharge.C_CHARGE_ID);
            charges.where().eq(UserCharge.C_FID, new SelectArg(fundId)).and().ne(UserCharge.C_OPERATOR_TYPE, 2);
            UpdateBuilder<MemberCharge, String> members = stamped(helper.getMemberChargeDao(), 2, version, now);
            // The charge query becomes an IN subquery, so the member rows of any number of charges
            // are marked in one statement.
            members.where().in(MemberCharge.C_CHARGE_ID, charges);
            // Its row count is dropped; only account and charge rows are counted.
            members.update();

            UpdateBuilder<UserCharge, String> update = stamped(chargeDao, 2, version, now);
            // Charges already deleted keep their old stamp; example: 3 live charges and 1 deleted
            // one give a result of 1 + 3 = 4.
            update.where().eq(UserCharge.C_FID, new SelectArg(fundId)).and().ne(UserCharge.C_OPERATOR_TYPE, 2);
            count += update.update();
        }
        return count;
    }
}
