/*
 * Pairs a Budget with its spent total in public final fields; the spent amount is computed by the
 * caller, not here.
 */
package com.lormevio.accounting.data;

import com.lormevio.accounting.db.Budget;

/**
 * A budget with the money spent so far in its period and bill type.
 */
public class BudgetOutData {
    public final Budget budget;
    public final double outMoney;

    public BudgetOutData(Budget budget, double outMoney) {
        this.budget = budget;
        this.outMoney = outMoney;
    }
}
