/*
 * Stores a recurring charge template as one row of bk_charge_period_config, keyed by configId. A
 * caller builds one with the id constructor and fills its charge data from a UserCharge through
 * setUserCharge. The operation type, version and write time are set through their own setters
 * before the row is written.
 */
package com.lormevio.accounting.db;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

/**
 * A recurring (auto) charge template. setUserCharge copies the charge's values into it.
 */
@DatabaseTable(tableName = "bk_charge_period_config")
public class AutoConfig {
    @DatabaseField(columnName = "iconfigid", id = true)
    private String configId;
    @DatabaseField(columnName = "cuserid")
    private String userId;
    @DatabaseField(columnName = "ibillid")
    private String billId;
    @DatabaseField(columnName = "ifunsid")
    private String fundId;
    @DatabaseField(columnName = "cbooksid")
    private String booksId;
    @DatabaseField(columnName = "imoney")
    private double money;
    @DatabaseField(columnName = "cmemo")
    private String memo;
    @DatabaseField(columnName = "cimgurl")
    private String imageUrl;
    @DatabaseField(columnName = "operatortype")
    private int operationType;
    @DatabaseField(columnName = "iversion")
    private long version;
    /**
     * Stored as text in this format, so the milliseconds survive a round trip through the column.
     */
    @DatabaseField(columnName = "cwritedate", dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss.SSS")
    private Date updateTime;

    public AutoConfig() {
    }

    public AutoConfig(String configId) {
        this.configId = configId;
    }

    /**
     * Copies only the charge data, so the id, operation type, version and write time stay as they
     * were. Each reference is stored as its id string. A missing reference gives a null id instead
     * of an exception: a charge with no fund account leaves fundId null while the other ids are
     * still copied.
     */
    public void setUserCharge(UserCharge charge) {
        userId = charge.getUser() == null ? null : charge.getUser().getUserId();
        billId = charge.getBillType() == null ? null : charge.getBillType().getId();
        fundId = charge.getFundAccount() == null ? null : charge.getFundAccount().getFundId();
        booksId = charge.getBooksType() == null ? null : charge.getBooksType().getBooksId();
        money = charge.getMoney();
        memo = charge.getMemo();
        imageUrl = charge.getImgUrl();
    }

    public String getConfigId() {
        return configId;
    }

    public String getImageUrl() {
        return imageUrl;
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
