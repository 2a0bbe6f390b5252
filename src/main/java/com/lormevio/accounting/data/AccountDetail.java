/*
 * An immutable holder, filled once through the constructor and read back through getters. It
 * computes nothing itself, so the day counts and bill values are whatever the caller worked out.
 */
package com.lormevio.accounting.data;

import com.lormevio.accounting.db.CreditExtra;

/**
 * A credit card's state as the fund list shows it: its details, the days until the next bill day
 * and the next repayment day (0 = today), and the month (1-12) and amount of its last bill.
 */
public class AccountDetail {
    private final CreditExtra creditExtra;
    private final int daysToBill;
    private final int daysToRepay;
    private final int billMonth;
    /**
     * Goes together with billMonth: the amount of the bill for that month.
     */
    private final double billMoney;

    public AccountDetail(CreditExtra creditExtra, int daysToBill, int daysToRepay, int billMonth, double billMoney) {
        this.creditExtra = creditExtra;
        this.daysToBill = daysToBill;
        this.daysToRepay = daysToRepay;
        this.billMonth = billMonth;
        this.billMoney = billMoney;
    }

    public CreditExtra getCreditExtra() {
        return creditExtra;
    }

    public int getDaysToBill() {
        return daysToBill;
    }

    public int getDaysToRepay() {
        return daysToRepay;
    }

    public int getBillMonth() {
        return billMonth;
    }

    public double getBillMoney() {
        return billMoney;
    }
}
