/*
 * Maps one row of the bk_member table through ORMLite, keyed by the member id, and lets a member
 * travel between Android components as a Parcelable. The Parcel constructor must read fields in
 * exactly the order writeToParcel writes them. updateTime is stored in the table but never written
 * to a parcel, so a member rebuilt from a parcel has a null updateTime.
 */
package com.lormevio.accounting.db;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

/**
 * A member who shares in charges. Each user has the default member userId-0 ("我").
 */
@DatabaseTable(tableName = "bk_member")
public class Member implements Parcelable {
    /**
     * Public so that queries elsewhere can name the key column without repeating the string.
     */
    public static final String C_ID = "cmemberid";

    @DatabaseField(columnName = C_ID, id = true)
    private String memberId;
    @DatabaseField(columnName = "cname")
    private String name;
    @DatabaseField(columnName = "ccolor")
    private String color;
    @DatabaseField(columnName = "cuserid", index = true)
    private String userId;
    @DatabaseField(columnName = "operatortype")
    private int operationType;
    @DatabaseField(columnName = "iversion")
    private long version;
    /**
     * Stored as fixed-width text down to milliseconds, so sorting the column as text also sorts it
     * by time.
     */
    @DatabaseField(columnName = "cwritedate", dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss.SSS")
    private Date updateTime;

    public Member() {
    }

    /**
     * Only the key is set; every other field stays null or 0 until its setter runs.
     */
    public Member(String memberId) {
        this.memberId = memberId;
    }

    /**
     * Each read must match the position of the matching write in writeToParcel; adding a field to
     * one method and not the other shifts every later value.
     */
    protected Member(Parcel in) {
        memberId = in.readString();
        name = in.readString();
        color = in.readString();
        userId = in.readString();
        operationType = in.readInt();
        // updateTime is not read here, matching writeToParcel, so it stays null.
        version = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(memberId);
        dest.writeString(name);
        dest.writeString(color);
        dest.writeString(userId);
        dest.writeInt(operationType);
        dest.writeLong(version);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android finds this field by name to rebuild members from a parcel; newArray only allocates,
     * filled with nulls.
     */
    public static final Creator<Member> CREATOR = new Creator<Member>() {
        @Override
        public Member createFromParcel(Parcel in) {
            return new Member(in);
        }

        @Override
        public Member[] newArray(int size) {
            return new Member[size];
        }
    };

    public String getMemberId() {
        return memberId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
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
