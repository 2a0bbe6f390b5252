package com.lormevio.accounting.service;

import android.content.Context;

import com.lormevio.accounting.db.BooksType;
import com.lormevio.accounting.db.User;

import java.util.List;

import rx.Observable;

/**
 * The user's books.
 */
public class BooksTypeService {

    /** The user's non-deleted books in their order, the default book first. */
    public Observable<List<BooksType>> getUserBooksTypes(Context context, User user) {
        throw new UnsupportedOperationException("TODO");
    }

    /**
     * Marks the books deleted, and their charges too when deleteCharges; 0 when that would leave
     * the user without a book. A deleted current book makes the default book current.
     */
    public Observable<Integer> deleteBooksTypes(Context context, User user, List<BooksType> books, boolean deleteCharges) {
        throw new UnsupportedOperationException("TODO");
    }

    /** Adds (operation type 0) or changes (1) a book of the user. */
    public Observable<Integer> saveBooksType(Context context, User user, BooksType books) {
        throw new UnsupportedOperationException("TODO");
    }

    /** Makes the book the user's current book and saves the user. */
    public Observable<Integer> setCurrentBooks(Context context, User user, BooksType books) {
        throw new UnsupportedOperationException("TODO");
    }
}
