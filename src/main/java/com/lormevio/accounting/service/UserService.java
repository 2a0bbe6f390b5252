/*
 * Manages users in the local database: picks the current user at start-up, creates a local user
 * with a default book, member and cash account, applies the results of a server sign-in, and
 * reports a user's sync version through VersionProvider. loadCurrentUser, createLocalUser, signIn
 * and signOut run synchronously and wrap SQLException in RuntimeException, while the query methods
 * return deferred Observables. createUserData is the one path that seeds default rows, used for
 * new local users and for users first seen at sign-in. signIn and signOut also switch the app's
 * current user.
 */
package com.lormevio.accounting.service;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.lormevio.accounting.db.BooksType;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.Member;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.utils.ApiConstants;
import com.lormevio.accounting.utils.HttpClient;

import org.json.JSONObject;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

import okhttp3.FormBody;

import rx.Observable;
import rx.Subscriber;

/**
 * Users: the current user at start, the local user's first data, and the user's sync version.
 */
public class UserService implements VersionProvider {

    /**
     * The user who used the app last (latest clastlogin), else a new local unregistered user.
     */
    public User loadCurrentUser(Context context) {
        try {
            Dao<User, String> dao = DBHelper.getInstance(context).getUserDao();
            // Newest clastlogin first, one row; an empty table falls through to a fresh local
            // user, which is saved.
            List<User> users = dao.queryBuilder().orderBy("clastlogin", false).limit(1L).query();
            return users.isEmpty() ? createLocalUser(context) : users.get(0);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Creates a local unregistered user with the default book (id = user id, "日常账本"), the
     * default member userId-0 and the default cash account userId-1.
     */
    public User createLocalUser(Context context) throws SQLException {
        // A random UUID makes every local user new; stamping its last login now puts it ahead of
        // earlier users in loadCurrentUser.
        User user = new User(UUID.randomUUID().toString());
        user.setLastLoginTime(new Date());
        createUserData(context, user);
        return user;
    }

    /** Saves the user with its default book, member and fund account. */
    public void createUserData(Context context, User user) throws SQLException {
        DBHelper helper = DBHelper.getInstance(context);
        Date now = new Date();
        String userId = user.getUserId();
        BooksType books = new BooksType(userId);
        books.setName("日常账本");
        books.setColor("#fd8b7b");
        books.setIcon("ic_book");
        books.setUserId(userId);
        books.setUpdateTime(now);
        // createIfNotExists leaves an existing book with this id untouched, so running this again
        // for the same user adds nothing.
        helper.getBooksTypeDao().createIfNotExists(books);
        // The book is saved before the user row, so the saved user refers to a book that exists.
        user.setBooksType(books);
        // createOrUpdate, unlike the rows below, overwrites an existing user row.
        helper.getUserDao().createOrUpdate(user);

        // Ids come from the user id (suffix -0 for the member, -1 for cash), so each user has one
        // default of each, and repeated calls reach createIfNotExists with the same id.
        Member member = new Member(userId + "-0");
        member.setName("我");
        member.setColor("#fd8b7b");
        member.setUserId(userId);
        member.setUpdateTime(now);
        helper.getMemberDao().createIfNotExists(member);

        FundAccount cash = new FundAccount(userId + "-1");
        cash.setAccountName("现金");
        cash.setIcon("ic_fund");
        cash.setColor("#fd8b7b");
        // The parent is referenced by id only; no parent row is created here.
        cash.setParent(new FundAccount("1"));
        cash.setUser(user);
        cash.setOrder(1);
        cash.setAddDate(now);
        cash.setUpdateTime(now);
        helper.getFundAccountDao().createIfNotExists(cash);
    }

    /** Emits whether any user ever signed in on this device (a registered user row exists). */
    public Observable<Boolean> hasLoginRecord(final Context context) {
        return Observable.fromCallable(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // Counts registerstate 1 rows across all users, not only the current one.
                return DBHelper.getInstance(context).getUserDao().queryBuilder()
                        .where().eq("registerstate", 1).countOf() > 0;
            }
        });
    }

    /**
     * Saves the user row and, for a signed-in user, the nickname and signature on the server too
     * (so a later sign-in brings them back); emits one null, then completes.
     */
    public Observable<Void> updateUser(final Context context, final User user) {
        return Observable.create(new Observable.OnSubscribe<Void>() {
            @Override
            public void call(Subscriber<? super Void> subscriber) {
                try {
                    DBHelper.getInstance(context).getUserDao().createOrUpdate(user);
                    // Only registered users are sent to the server; a null name or signature is
                    // sent as an empty string.
                    if (user.isUserRegistered()) {
                        HttpClient.execute(ApiConstants.URL_UPDATE_USER, new FormBody.Builder()
                                .add("realName", user.getRealName() == null ? "" : user.getRealName())
                                .add("signature", user.getUserSignature() == null ? "" : user.getUserSignature()));
                    }
                    // Emits one null, then completes; only a SQLException is passed to onError.
                    subscriber.onNext(null);
                    subscriber.onCompleted();
                } catch (SQLException e) {
                    subscriber.onError(e);
                }
            }
        });
    }

    /**
     * Makes the user the server signed in (results: userId, mobileNo, realName, icon, signature,
     * token) the current user: a new one gets its default data, a known one is updated.
     */
    public User signIn(Context context, JSONObject results) {
        try {
            Dao<User, String> dao = DBHelper.getInstance(context).getUserDao();
            // optString gives an empty string for a missing key, so an absent field overwrites the
            // stored value with an empty string.
            String userId = results.optString("userId");
            User user = dao.queryForId(userId);
            boolean isNew = user == null;
            if (isNew) {
                user = new User(userId);
            }
            user.setMobileNo(results.optString("mobileNo"));
            user.setRealName(results.optString("realName"));
            user.setIcon(results.optString("icon"));
            user.setUserSignature(results.optString("signature"));
            user.setToken(results.optString("token"));
            // Registered state 1 is the value hasLoginRecord and updateUser check.
            user.setRegisterState(1);
            user.setLastLoginTime(new Date());
            // A new user gets default rows and is saved inside createUserData; a known user gets
            // treeDays recomputed before dao.update, since updateTreeDays only sets the field.
            if (isNew) {
                createUserData(context, user);
            } else {
                updateTreeDays(context, user);
                dao.update(user);
            }
            // The current user is switched only after the row is saved.
            JZApp.setCurrentUser(user);
            return user;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /** Switches to a new local user (the signed-out user's rows stay) and returns it. */
    public User signOut(Context context) {
        try {
            // The signed-out user's rows stay in place, and the new random id gives a new user on
            // every sign-out.
            User user = createLocalUser(context);
            JZApp.setCurrentUser(user);
            return user;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /** Sets the user's treeDays to the number of distinct days the user has charges on. */
    public int updateTreeDays(Context context, User user) throws SQLException {
        // Each day with at least one non-deleted charge counts once; queryRawValue returns the
        // first column of the first row as a long.
        long days = DBHelper.getInstance(context).getUserChargeDao().queryRawValue(
                "SELECT COUNT(DISTINCT cbilldate) FROM bk_user_charge WHERE cuserid = ? AND operatortype != 2",
                user.getUserId());
        // Only the field is set; the caller writes the row, as signIn does.
        user.setTreeDays((int) days);
        return (int) days;
    }

    @Override
    public Observable<Long> getVersion(final Context context, final String userId) {
        return Observable.fromCallable(new Callable<Long>() {
            @Override
            public Long call() throws Exception {
                User user = DBHelper.getInstance(context).getUserDao().queryForId(userId);
                // An unknown id gives 0 instead of an error.
                return user == null ? 0L : user.getSyncVersion();
            }
        });
    }
}
