/*
 * Maps one row of the bk_user_remind table through ORMLite, keyed by remindId and indexed by user
 * id. Unlike Member it is not Parcelable, and version and updateTime have setters but no getters,
 * so code outside the class can only write them.
 */
package com.lormevio.accounting.db;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

/**
 * A reminder, such as the due date of a loan.
 */
@DatabaseTable(tableName = "bk_user_remind")
public class Remind {
    @DatabaseField(columnName = "cremindid", id = true)
    private String remindId;
    @DatabaseField(columnName = "cuserid", index = true)
    private String userId;
    @DatabaseField(columnName = "cremindname")
    private String name;
    /**
     * Stored as day-only text, so any time of day on the Date is dropped when written, and a value
     * read back is midnight of that day.
     */
    @DatabaseField(columnName = "cstartdate", dataType = DataType.DATE_STRING, format = "yyyy-MM-dd")
    private Date startDate;
    @DatabaseField(columnName = "operatortype")
    private int operationType;
    @DatabaseField(columnName = "iversion")
    private long version;
    @DatabaseField(columnName = "cwritedate", dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss.SSS")
    private Date updateTime;

    public Remind() {
    }

    /**
     * Only the key is set; the other fields stay null or 0 until their setters run.
     */
    public Remind(String remindId) {
        this.remindId = remindId;
    }

    public String getRemindId() {
        return remindId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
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
