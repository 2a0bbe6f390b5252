/*
 * Maps one row of bk_transfer_cycle, the repeat schedule for a transfer, for OrmLite, Gson and
 * Android Parcel. cycleType holds one of the constants ONLY_ONE to EVERY_YEAR (0 to 7). The owning
 * user is a foreign column but is transient, so JSON carries the owner only in userId, and nothing
 * in this class copies between the two. The Parcel constructor reads fields in the same order
 * writeToParcel writes them, and the parcel carries userId but not the User object.
 */
package com.lormevio.accounting.db;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.google.gson.annotations.SerializedName;
import com.google.gson.annotations.Since;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Date;

/**
 * 周期转账表
 */

@DatabaseTable(tableName = "bk_transfer_cycle")
@Since(2.0)
public class TransferCycle implements Parcelable {

    public static final String CYCLE_ID = "icycleid";        // 周期ID
    public static final String CYCLE_TYPE = "icycletype";    // 周期类型
    public static final String UPDATE_TIME = "cwritedate";   // 更新时间
    public static final String ADD_TIME = "clientadddate";   // 添加时间
    public static final String VERSION = "iversion";         // 版本
    public static final String OPERATOR_TYPE = "operatortype"; // 操作类型
    public static final String USER_ID = "cuserid";         // 用户ID

    /**
     * Values for cycleType; the accessors below take and return these numbers unchanged.
     */
    public static final int ONLY_ONE = 0;           // 只转账一次
    public static final int EVERY_DAY = 1;          // 每天
    public static final int EVERY_WORK_DAY = 2;     // 每工作日
    public static final int EVERY_WEEKEND = 3;      // 每周末
    public static final int EVERY_WEEK = 4;         // 每周
    public static final int EVERY_MONTH = 5;        // 每月
    public static final int EVERY_MONTH_LAST_DAY = 6;//每月最后一天
    public static final int EVERY_YEAR = 7;         // 每年

    /**
     * Retained only in source and lists no values, so it marks intended use but restricts nothing
     * at compile time.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface CYCLE {}

    @DatabaseField(columnName = CYCLE_ID, id = true)
    @SerializedName(CYCLE_ID)
    private String cycleId;

    /**
     * Required on insert; without auto-refresh, a loaded row gets a User holding only its id.
     */
    @DatabaseField(columnName = USER_ID, canBeNull = false, foreign = true)
    private transient User user;

    @DatabaseField(columnName = CYCLE_TYPE)
    @SerializedName(CYCLE_TYPE)
    private int cycleType;

    @DatabaseField(columnName = UPDATE_TIME, dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss.SSS")
    @SerializedName(UPDATE_TIME)
    private Date updateTime;

    @DatabaseField(columnName = ADD_TIME, dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss.SSS")
    @SerializedName(ADD_TIME)
    private Date addTime;

    @DatabaseField(columnName = VERSION)
    @SerializedName(VERSION)
    private long version;
    @DatabaseField(columnName = OPERATOR_TYPE)
    @SerializedName(OPERATOR_TYPE)
    private int operationType;


    /**
     * JSON-only owner id with no column; it is not derived from user, so callers must set both as
     * needed.
     */
    @SerializedName(USER_ID)
    private String userId;

    /**
     * Builds a stub that carries only its key, for use as a reference.
     */
    public TransferCycle(String cycleId) {
        this.cycleId = cycleId;
    }

    public TransferCycle(){

    }

    /**
     * Dates always come back non-null here, because the writer requires both to be present.
     */
    protected TransferCycle(Parcel in) {
        cycleId = in.readString();
        userId = in.readString();
        cycleType = in.readInt();
        updateTime = new Date(in.readLong());
        addTime = new Date(in.readLong());
        version = in.readLong();
        operationType = in.readInt();
    }

    public static final Creator<TransferCycle> CREATOR = new Creator<TransferCycle>() {
        @Override
        public TransferCycle createFromParcel(Parcel in) {
            return new TransferCycle(in);
        }

        @Override
        public TransferCycle[] newArray(int size) {
            return new TransferCycle[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(cycleId);
        dest.writeString(userId);
        dest.writeInt(cycleType);
        // Both updateTime and addTime must be set before parceling; a null date throws
        // NullPointerException here.
        dest.writeLong(updateTime.getTime());
        dest.writeLong(addTime.getTime());
        dest.writeLong(version);
        dest.writeInt(operationType);
    }

    public String getCycleId() {
        return cycleId;
    }

    public void setCycleId(String cycleId) {
        this.cycleId = cycleId;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public @CYCLE int getCycleType() {
        return cycleType;
    }

    public void setCycleType(@CYCLE int cycleType) {
        this.cycleType = cycleType;
    }

    public Date getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(Date updateTime) {
        this.updateTime = updateTime;
    }

    public Date getAddTime() {
        return addTime;
    }

    public void setAddTime(Date addTime) {
        this.addTime = addTime;
    }

    public long getVersion() {
        return version;
    }

    public void setVersion(long version) {
        this.version = version;
    }

    public int getOperationType() {
        return operationType;
    }

    public void setOperationType(int operationType) {
        this.operationType = operationType;
    }

}
