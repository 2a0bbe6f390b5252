/*
 * Maps bk_loan: the counterpart, amount, dates and memo of one loan, with links to the fund
 * account it sits on and to an optional reminder. Both links load the linked row whenever a loan
 * is read, so a loan comes back with its account and reminder filled in. Fields are set through
 * setters after the id constructor, and the sync fields are set before a write.
 */
package com.lormevio.accounting.db;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

/**
 * A loan: money lent (type 0, on a "10" account) or owed (type 1, on an "11" account). Its charges
 * have charge type 2 and this loan's id as their type id.
 */
@DatabaseTable(tableName = "bk_loan")
public class LoanOwed {
    @DatabaseField(columnName = "loanid", id = true)
    private String loanId;
    /**
     * Indexed so that a user's loans can be queried by cuserid.
     */
    @DatabaseField(columnName = "cuserid", index = true)
    private String userId;
    /**
     * Only the fund id is stored in the column. The account row is loaded with every loan read, at
     * the cost of one extra query.
     */
    @DatabaseField(columnName = "loanfundid", foreign = true, foreignAutoRefresh = true)
    private FundAccount fundAccount;
    @DatabaseField(columnName = "clender")
    private String lender;
    @DatabaseField(columnName = "jmoney")
    private double money;
    @DatabaseField(columnName = "itype")
    private int type;
    /**
     * Both dates are stored as "yyyy-MM-dd" text, so a time of day set here reads back as
     * midnight.
     */
    @DatabaseField(columnName = "cborrowdate", dataType = DataType.DATE_STRING, format = "yyyy-MM-dd")
    private Date borrowDate;
    @DatabaseField(columnName = "crepaymentdate", dataType = DataType.DATE_STRING, format = "yyyy-MM-dd")
    private Date repaymentDate;
    @DatabaseField(columnName = "cmemo")
    private String memo;
    /**
     * An int flag in iend. A new loan starts at 0 because Java initialises int fields to 0.
     */
    @DatabaseField(columnName = "iend")
    private int end;
    /**
     * A null remind leaves the column null. Otherwise only the Remind id is stored, and the Remind
     * row is loaded back with the loan.
     */
    @DatabaseField(columnName = "cremindid", foreign = true, foreignAutoRefresh = true)
    private Remind remind;
    @DatabaseField(columnName = "operatortype")
    private int operationType;
    @DatabaseField(columnName = "iversion")
    private long version;
    /**
     * Only the write time keeps milliseconds. This field and version have setters but no getters
     * here.
     */
    @DatabaseField(columnName = "cwritedate", dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss.SSS")
    private Date updateTime;

    public LoanOwed() {
    }

    /**
     * Sets only the key. type defaults to 0 and money to 0.0 until the setters run.
     */
    public LoanOwed(String loanId) {
        this.loanId = loanId;
    }

    public String getLoanId() {
        return loanId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public FundAccount getFundAccount() {
        return fundAccount;
    }

    public void setFundAccount(FundAccount fundAccount) {
        this.fundAccount = fundAccount;
    }

    public String getLender() {
        return lender;
    }

    public void setLender(String lender) {
        this.lender = lender;
    }

    public double getMoney() {
        return money;
    }

    public void setMoney(double money) {
        this.money = money;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public Date getBorrowDate() {
        return borrowDate;
    }

    public void setBorrowDate(Date borrowDate) {
        this.borrowDate = borrowDate;
    }

    public Date getRepaymentDate() {
        return repaymentDate;
    }

    public void setRepaymentDate(Date repaymentDate) {
        this.repaymentDate = repaymentDate;
    }

    public String getMemo() {
        return memo;
    }

    public void setMemo(String memo) {
        this.memo = memo;
    }

    public int getEnd() {
        return end;
    }

    public void setEnd(int end) {
        this.end = end;
    }

    public Remind getRemind() {
        return remind;
    }

    public void setRemind(Remind remind) {
        this.remind = remind;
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
