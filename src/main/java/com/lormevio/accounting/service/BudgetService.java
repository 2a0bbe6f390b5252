/*
 * Reads and writes the budgets of a book through the shared DBHelper budget DAO. The reads are
 * wrapped with Observable.fromCallable, so no query runs until something subscribes. updateBudget
 * first asks the user service for the user's version and writes inside its map step, so the write
 * happens only after a version is emitted. getBudgetName is the one plain call: it queries on the
 * caller's thread and returns at once.
 */
package com.lormevio.accounting.service;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.lormevio.accounting.db.BillType;
import com.lormevio.accounting.db.Budget;
import com.lormevio.accounting.db.BooksType;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.User;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import rx.Observable;
import rx.functions.Func1;

/**
 * Budgets of a book.
 */
public class BudgetService {

    /** The book's non-deleted budgets whose period holds the date, ordered by type. */
    public Observable<List<Budget>> getBudgets(Context context, final User user, final BooksType books, final Date date) {
        // Only the application context is captured, since the callable may run long after this
        // call returns.
        final Context tmp = context.getApplicationContext();
        return Observable.fromCallable(new Callable<List<Budget>>() {
            @Override
            public List<Budget> call() throws Exception {
                // Rows are sorted ascending by itype and operatortype 2 rows are dropped. A budget
                // matches when csdate <= date <= cedate, so both end days count.
                Dao<Budget, String> dao = DBHelper.getInstance(tmp).getBudgetDao();
                // csdate/cedate are "yyyy-MM-dd" strings, so the Date argument is compared by day.
                return dao.queryBuilder().orderBy("itype", true).where()
                        .eq("cuserid", user.getUserId()).and().eq("cbooksid", books.getBooksId())
                        .and().ne("operatortype", 2)
                        .and().le("csdate", date).and().ge("cedate", date).query();
            }
        });
    }

    /** One budget by id, or null when there is none. */
    public Observable<Budget> getBudget(Context context, final String budgetId) {
        final Context tmp = context.getApplicationContext();
        return Observable.fromCallable(new Callable<Budget>() {
            @Override
            public Budget call() throws Exception {
                return DBHelper.getInstance(tmp).getBudgetDao().queryForId(budgetId);
            }
        });
    }

    /**
     * Adds or changes a budget, stamped with the user's sync version + 1 and the write time;
     * emits the count of rows written.
     */
    public Observable<Integer> updateBudget(Context context, final Budget budget) {
        final Context tmp = context.getApplicationContext();
        // The emitted version is the base, and the stored version is one more than it: 41 gives
        // 42.
        return DataManager.getInstance().getUserService().getVersion(tmp, budget.getUserId())
                .map(new Func1<Long, Integer>() {
                    @Override
                    public Integer call(Long version) {
                        try {
                            Dao<Budget, String> dao = DBHelper.getInstance(tmp).getBudgetDao();
                            // The existence check must come before createOrUpdate, because
                            // afterwards the id always exists. The flag is 1 for an existing row
                            // and 0 for a new one.
                            budget.setOperationType(dao.idExists(budget.getBudgetId()) ? 1 : 0);
                            budget.setVersion(version + 1L);
                            budget.setUpdateTime(new Date());
                            return dao.createOrUpdate(budget).getNumLinesChanged();
                        } catch (SQLException e) {
                            // Wrapping the checked SQLException lets map pass the failure to the
                            // subscriber's onError.
                            throw new RuntimeException(e);
                        }
                    }
                });
    }

    /** The name shown for a budget: 全部支出, or the name of its spending category. */
    public String getBudgetName(Context context, Budget budget) {
        // A bill type of "all" is a fixed value that needs no lookup.
        if ("all".equals(budget.getBillType())) {
            return "全部支出";
        }
        try {
            BillType billType = DBHelper.getInstance(context.getApplicationContext()).getBillTypeDao().queryForId(budget.getBillType());
            // A missing bill type row gives the fixed fallback label instead of a null name.
            return billType == null ? "预算" : billType.getName();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }
}
