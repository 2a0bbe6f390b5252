package com.lormevio.accounting.service;

import android.content.Context;

import com.lormevio.accounting.db.Budget;
import com.lormevio.accounting.db.BooksType;
import com.lormevio.accounting.db.User;

import java.util.Date;
import java.util.List;

import rx.Observable;

/**
 * Budgets of a book.
 */
public class BudgetService {

    /** The book's non-deleted budgets whose period holds the date, ordered by type. */
    public Observable<List<Budget>> getBudgets(Context context, User user, BooksType books, Date date) {
        throw new UnsupportedOperationException("TODO");
    }

    /** Adds or changes a budget. */
    public Observable<Integer> updateBudget(Context context, Budget budget) {
        throw new UnsupportedOperationException("TODO");
    }
}
