/*
 * Maps bk_user_budget: a spending limit for one book over a date range, with a reminder amount and
 * a flag that records whether the reminder was shown. It has only the no-argument constructor that
 * ORMLite uses and an id constructor. Every other field is filled through setters before saving.
 * userId and booksId are indexed, so the budgets of a user or a book can be queried directly.
 */
package com.lormevio.accounting.db;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

/**
 * A spending budget of a book over [startDate, endDate]. billType is "all" for all spending or a
 * bill type id; type is the period (0 week, 1 month, 2 year). Once its reminder was shown,
 * hasRemind is 1.
 */
@DatabaseTable(tableName = "bk_user_budget")
public class Budget {
    @DatabaseField(columnName = "ibid", id = true)
    private String budgetId;
    @DatabaseField(columnName = "cuserid", index = true)
    private String userId;
    @DatabaseField(columnName = "cbooksid", index = true)
    private String booksId;
    @DatabaseField(columnName = "itype")
    private int type;
    @DatabaseField(columnName = "cbilltype")
    private String billType;
    /**
     * budgetMoney is the limit itself. remindMoney is a second amount stored beside it in its own
     * column.
     */
    @DatabaseField(columnName = "imoney")
    private double budgetMoney;
    @DatabaseField(columnName = "iremindmoney")
    private double remindMoney;
    /**
     * An int, not a boolean. A new Budget starts at 0 because Java initialises int fields to 0.
     */
    @DatabaseField(columnName = "ihasremind")
    private int hasRemind;
    /**
     * Stored as "yyyy-MM-dd" text, so the time of day is dropped: a start set at 18:30 reads back
     * as midnight of that day.
     */
    @DatabaseField(columnName = "csdate", dataType = DataType.DATE_STRING, format = "yyyy-MM-dd")
    private Date startDate;
    /**
     * Uses the same date-only format as startDate, so the two compare by day.
     */
    @DatabaseField(columnName = "cedate", dataType = DataType.DATE_STRING, format = "yyyy-MM-dd")
    private Date endDate;
    @DatabaseField(columnName = "operatortype")
    private int operationType;
    @DatabaseField(columnName = "iversion")
    private long version;
    /**
     * Keeps milliseconds, unlike the date-only columns above.
     */
    @DatabaseField(columnName = "cwritedate", dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss.SSS")
    private Date updateTime;

    public Budget() {
    }

    /**
     * Only the key is set. type reads 0 and both amounts read 0.0 until the setters run.
     */
    public Budget(String budgetId) {
        this.budgetId = budgetId;
    }

    public String getBudgetId() {
        return budgetId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getBooksId() {
        return booksId;
    }

    public void setBooksId(String booksId) {
        this.booksId = booksId;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getBillType() {
        return billType;
    }

    public void setBillType(String billType) {
        this.billType = billType;
    }

    public double getBudgetMoney() {
        return budgetMoney;
    }

    public void setBudgetMoney(double budgetMoney) {
        this.budgetMoney = budgetMoney;
    }

    public double getRemindMoney() {
        return remindMoney;
    }

    public void setRemindMoney(double remindMoney) {
        this.remindMoney = remindMoney;
    }

    public int getHasRemind() {
        return hasRemind;
    }

    public void setHasRemind(int hasRemind) {
        this.hasRemind = hasRemind;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public int getOperationType() {
        return operationType;
    }

    public void setOperationType(int operationType) {
        this.operationType = operationType;
    }

    public long getVersion() {
        return version;
    }

    public void setVersion(long version) {
        this.version = version;
    }

    public Date getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(Date updateTime) {
        this.updateTime = updateTime;
    }
}
