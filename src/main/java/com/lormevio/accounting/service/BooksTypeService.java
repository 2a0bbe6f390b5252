/*
 * Rx wrappers over bk_books_type, each doing its database work only when subscribed. Deletion is
 * soft: operatortype 2 marks a row deleted, and the queries here skip such rows. Versions come
 * from nextVersion, which blocks on UserService.getVersion. The default book is the one whose id
 * equals the user id: getUserBooksTypes puts it first and deleteBooksTypes falls back to it.
 */
package com.lormevio.accounting.service;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.lormevio.accounting.db.BooksType;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.User;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.Callable;

import rx.Observable;

/**
 * The user's books. Each write stamps iversion = the user's sync version + 1 and cwritedate = now.
 */
public class BooksTypeService {

    /** The user's non-deleted books in their order, the default book first. */
    public Observable<List<BooksType>> getUserBooksTypes(final Context context, final User user) {
        return Observable.fromCallable(new Callable<List<BooksType>>() {
            @Override
            public List<BooksType> call() throws Exception {
                // Sorted by iorder, with cwritedate breaking ties, both ascending.
                List<BooksType> books = DBHelper.getInstance(context).getBooksTypeDao().queryBuilder()
                        .orderBy("iorder", true).orderBy("cwritedate", true)
                        .where().eq(BooksType.C_USER_ID, user.getUserId()).and().ne("operatortype", 2).query();
                List<BooksType> result = new ArrayList<>(books.size());
                for (BooksType b : books) {
                    // Only the default book moves to the front, and the rest keep the query order;
                    // rows A, U (default), B come back as U, A, B.
                    if (b.getBooksId().equals(user.getUserId())) {
                        result.add(0, b);
                    } else {
                        result.add(b);
                    }
                }
                return result;
            }
        });
    }

    /**
     * Marks the books deleted, and their charges too when deleteCharges; 0 when that would leave
     * the user without a book. A deleted current book makes the default book current.
     */
    public Observable<Integer> deleteBooksTypes(final Context context, final User user, final List<BooksType> books, final boolean deleteCharges) {
        return Observable.fromCallable(new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                final DBHelper helper = DBHelper.getInstance(context);
                // One transaction covers the count, the book updates, the charge updates and the
                // user update, so a failure anywhere rolls all of them back.
                return TransactionManager.callInTransaction(helper.getConnectionSource(), new Callable<Integer>() {
                    @Override
                    public Integer call() throws Exception {
                        Dao<BooksType, String> dao = helper.getBooksTypeDao();
                        List<String> ids = new ArrayList<>();
                        for (BooksType b : books) {
                            ids.add(b.getBooksId());
                        }
                        // Counts the live books that would survive the delete; if none would,
                        // nothing changes and 0 is returned, as for a user with books U and A who
                        // deletes both.
                        long remaining = dao.queryBuilder().where().eq(BooksType.C_USER_ID, user.getUserId())
                                .and().ne("operatortype", 2).and().notIn(BooksType.C_ID, ids).countOf();
                        if (remaining == 0) {
                            return 0;
                        }
                        // Every row touched in this call gets the same version and the same time.
                        long version = nextVersion(context, user);
                        Date now = new Date();
                        // The raw SQL takes the time as text in this format, while the builder
                        // updates take the Date itself.
                        String nowText = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(now);
                        int count = 0;
                        for (String id : ids) {
                            UpdateBuilder<BooksType, String> update = dao.updateBuilder();
                            update.updateColumnValue("operatortype", 2);
                            update.updateColumnValue("iversion", version);
                            update.updateColumnValue("cwritedate", now);
                            update.where().eq(BooksType.C_ID, id).and().eq(BooksType.C_USER_ID, user.getUserId());
                            // count adds up the book rows actually marked, so an id that is not
                            // the user's adds 0.
                            count += update.update();
                            if (deleteCharges) {
                                // member rows first: they are found through their not yet deleted charges
                                dao.executeRaw("update bk_member_charge set operatortype = 2, iversion = ?, cwritedate = ?"
                                                + " where operatortype != 2 and ichargeid in (select ichargeid from bk_user_charge"
                                                + " where cuserid = ? and cbooksid = ? and operatortype != 2)",
                                        String.valueOf(version), nowText, user.getUserId(), id);
                                dao.executeRaw("update bk_user_charge set operatortype = 2, iversion = ?, cwritedate = ?"
                                                + " where cuserid = ? and cbooksid = ? and operatortype != 2",
                                        String.valueOf(version), nowText, user.getUserId(), id);
                            }
                        }
                        BooksType current = user.getBooksType();
                        if (current != null && ids.contains(current.getBooksId())) {
                            // The default book is looked up by the user id, and the user row is
                            // saved with it as the current book.
                            user.setBooksType(dao.queryForId(user.getUserId()));
                            helper.getUserDao().update(user);
                        }
                        return count;
                    }
                });
            }
        });
    }

    /** Adds (operation type 0) or changes (1) a book of the user. */
    public Observable<Integer> saveBooksType(final Context context, final User user, final BooksType books) {
        return Observable.fromCallable(new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                Dao<BooksType, String> dao = DBHelper.getInstance(context).getBooksTypeDao();
                books.setVersion(nextVersion(context, user));
                books.setUpdateTime(new Date());
                books.setUserId(user.getUserId());
                // Type 0 is a new book: an id is generated when none is set, and the order is the
                // user's highest plus one, so a highest of 3 gives 4 and no rows give 1.
                if (books.getOperationType() == 0) {
                    if (books.getBooksId() == null) {
                        books.setBooksId(UUID.randomUUID().toString());
                    }
                    // The max is taken over all the user's rows, deleted ones included, so an
                    // order is not handed out twice.
                    books.setOrder((int) dao.queryRawValue("select ifnull(max(iorder), 0) + 1 from bk_books_type where cuserid = ?",
                            user.getUserId()));
                    return dao.create(books);
                }
                // Any other type is saved as a change, type 1, through dao.update on the book's
                // existing id.
                books.setOperationType(1);
                return dao.update(books);
            }
        });
    }

    /** Makes the book the user's current book and saves the user. */
    public Observable<Integer> setCurrentBooks(final Context context, final User user, final BooksType books) {
        return Observable.fromCallable(new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                user.setBooksType(books);
                // Only the user row is written; the book row is not changed and gets no new
                // version.
                return DBHelper.getInstance(context).getUserDao().update(user);
            }
        });
    }

    private static long nextVersion(Context context, User user) {
        // Blocks the calling thread until getVersion emits, which is the worker thread of the
        // fromCallable bodies that call it; a sync version of 7 stamps 8.
        return DataManager.getInstance().getUserService().getVersion(context, user.getUserId())
                .toBlocking().first() + 1;
    }
}
