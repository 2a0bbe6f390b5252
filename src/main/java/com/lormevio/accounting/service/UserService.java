package com.lormevio.accounting.service;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.lormevio.accounting.db.BooksType;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.Member;
import com.lormevio.accounting.db.User;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

import rx.Observable;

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
        helper.getBooksTypeDao().createIfNotExists(books);
        user.setBooksType(books);
        helper.getUserDao().createOrUpdate(user);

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
        cash.setParent(new FundAccount("1"));
        cash.setUser(user);
        cash.setOrder(1);
        cash.setAddDate(now);
        cash.setUpdateTime(now);
        helper.getFundAccountDao().createIfNotExists(cash);
    }

    @Override
    public Observable<Long> getVersion(final Context context, final String userId) {
        return Observable.fromCallable(new Callable<Long>() {
            @Override
            public Long call() throws Exception {
                User user = DBHelper.getInstance(context).getUserDao().queryForId(userId);
                return user == null ? 0L : user.getSyncVersion();
            }
        });
    }
}
