/*
 * Maps bk_credit_repayment: the amount repaid on one card, linked to that card's CreditExtra row.
 * Only the id, the card link and the amount have accessors.
 */
package com.lormevio.accounting.db;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

/**
 * A repayment of a credit card; its charge's type id is this row's id.
 */
@DatabaseTable(tableName = "bk_credit_repayment")
public class CreditRepayment {
    @DatabaseField(columnName = "crepaymentid", id = true)
    private String repaymentId;
    /**
     * The column holds only the CreditExtra id. foreignAutoRefresh makes ORMLite load the rest of
     * that row each time a repayment is read, which costs one extra query per repayment.
     */
    @DatabaseField(columnName = "ccardid", foreign = true, foreignAutoRefresh = true)
    private CreditExtra creditExtra;
    /**
     * Plain double, set through setMoney.
     */
    @DatabaseField(columnName = "imoney")
    private double money;
    @DatabaseField(columnName = "crepaymentmonth")
    private String repaymentMonth;
    @DatabaseField(columnName = "operatortype")
    private int operationType;
    @DatabaseField(columnName = "iversion")
    private long version;
    @DatabaseField(columnName = "cwritedate", dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss.SSS")
    private Date updateTime;

    public CreditRepayment() {
    }

    public CreditRepayment(String repaymentId) {
        this.repaymentId = repaymentId;
    }

    public String getRepaymentId() {
        return repaymentId;
    }

    public CreditExtra getCreditExtra() {
        return creditExtra;
    }

    public void setCreditExtra(CreditExtra creditExtra) {
        this.creditExtra = creditExtra;
    }

    public double getMoney() {
        return money;
    }

    public void setMoney(double money) {
        this.money = money;
    }
}
