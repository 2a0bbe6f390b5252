/*
 * Maps bk_user_credit, which holds a credit card's limit, bill day and repayment day beside the
 * fund account that shares its id. The id constructor sets the key; the rest comes from setters,
 * and the sync fields are set before a write.
 */
package com.lormevio.accounting.db;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

/**
 * The credit-card details of a fund account: its id is the account's fund id.
 */
@DatabaseTable(tableName = "bk_user_credit")
public class CreditExtra {
    /**
     * Because it is the key, a fund account has at most one row of credit details.
     */
    @DatabaseField(columnName = "cfundid", id = true)
    private String creditId;
    @DatabaseField(columnName = "cuserid", index = true)
    private String userId;
    @DatabaseField(columnName = "iquota")
    private double quota;
    /**
     * Holds a day number as an int, not a full date.
     */
    @DatabaseField(columnName = "cbilldate")
    private int billDay;
    @DatabaseField(columnName = "crepaymentdate")
    private int repaymentDay;
    @DatabaseField(columnName = "operatortype")
    private int operationType;
    @DatabaseField(columnName = "iversion")
    private long version;
    @DatabaseField(columnName = "cwritedate", dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss.SSS")
    private Date updateTime;

    public CreditExtra() {
    }

    public CreditExtra(String creditId) {
        this.creditId = creditId;
    }

    public String getCreditId() {
        return creditId;
    }

    /** The credit-card account these details belong to (only its id is set). */
    public FundAccount getFundAccount() {
        // Builds a new FundAccount on each call, so two calls return different objects. Its name,
        // parent and user are null until it is loaded from the database by this id.
        return new FundAccount(creditId);
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public double getQuota() {
        return quota;
    }

    public void setQuota(double quota) {
        this.quota = quota;
    }

    public int getBillDay() {
        return billDay;
    }

    public void setBillDay(int billDay) {
        this.billDay = billDay;
    }

    public int getRepaymentDay() {
        return repaymentDay;
    }

    public void setRepaymentDay(int repaymentDay) {
        this.repaymentDay = repaymentDay;
    }

    public int getOperationType() {
        return operationType;
    }

    public void setOperationType(int operationType) {
        this.operationType = operationType;
    }

    public void setVersion(long version) {
        this.version = version;
    }

    public void setUpdateTime(Date updateTime) {
        this.updateTime = updateTime;
    }
}
