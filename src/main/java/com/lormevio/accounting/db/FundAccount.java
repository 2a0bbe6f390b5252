/*
 * Maps bk_fund_info rows into a two-level tree in which each account points to a parent account
 * row and to its owning User. When an account is read, its parent is loaded with it one level
 * deep, while the user comes back with only its id. Accounts can also cross component boundaries
 * in a Parcel. The parcel carries the parent and user inside it but drops the write and add dates.
 */
package com.lormevio.accounting.db;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

/**
 * A fund account. The top-level accounts ("1" cash, "3" credit card, "10"/"11" loans, …) have no
 * parent and no user; each account of a user has one of them as its parent.
 */
@DatabaseTable(tableName = "bk_fund_info")
public class FundAccount implements Parcelable {
    /**
     * These constants let queries filter by key, owner or parent without repeating the column
     * names.
     */
    public static final String C_ID = "cfundid";
    public static final String C_USER_ID = "cuserid";
    public static final String C_PARENT = "cparent";

    @DatabaseField(columnName = C_ID, id = true)
    private String fundId;
    @DatabaseField(columnName = "cacctname")
    private String accountName;
    @DatabaseField(columnName = "cmemo")
    private String memo;
    @DatabaseField(columnName = "cicoin")
    private String icon;
    @DatabaseField(columnName = "ccolor")
    private String color;
    @DatabaseField(columnName = "iorder")
    private int order;
    /**
     * The parent is loaded whenever this account is read, but the refresh stops after one level,
     * so the parent's own references hold only their ids. For top-level rows the column is null
     * and parent stays null.
     */
    @DatabaseField(columnName = C_PARENT, foreign = true, foreignAutoRefresh = true, maxForeignAutoRefreshLevel = 1)
    private FundAccount parent;
    /**
     * Without auto-refresh, ORMLite sets only the user's id on read, so other user fields have to
     * be loaded separately.
     */
    @DatabaseField(columnName = C_USER_ID, foreign = true, index = true)
    private User user;
    @DatabaseField(columnName = "operatortype")
    private int operationType;
    @DatabaseField(columnName = "iversion")
    private long version;
    @DatabaseField(columnName = "cwritedate", dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss.SSS")
    private Date updateTime;
    /**
     * Stored in the same text format with milliseconds as updateTime.
     */
    @DatabaseField(columnName = "cadddate", dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss.SSS")
    private Date addDate;

    public FundAccount() {
    }

    /**
     * Sets only the key. DBHelper builds the top-level rows this way, and CreditExtra builds
     * account references the same way.
     */
    public FundAccount(String fundId) {
        this.fundId = fundId;
    }

    /**
     * Reads must follow writeToParcel's order exactly. updateTime and addDate are not carried, so
     * they come back null.
     */
    protected FundAccount(Parcel in) {
        fundId = in.readString();
        accountName = in.readString();
        memo = in.readString();
        icon = in.readString();
        color = in.readString();
        order = in.readInt();
        // readParcelable returns null when null was written, so a top-level account keeps a null
        // parent after the round trip.
        parent = in.readParcelable(FundAccount.class.getClassLoader());
        user = in.readParcelable(User.class.getClassLoader());
        operationType = in.readInt();
        version = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(fundId);
        dest.writeString(accountName);
        dest.writeString(memo);
        dest.writeString(icon);
        dest.writeString(color);
        dest.writeInt(order);
        // A parent written here carries its own parent and user in turn, so the parcel holds the
        // whole chain above this account.
        dest.writeParcelable(parent, flags);
        dest.writeParcelable(user, flags);
        dest.writeInt(operationType);
        dest.writeLong(version);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android uses this to rebuild accounts from a Parcel, including the nested parent.
     */
    public static final Creator<FundAccount> CREATOR = new Creator<FundAccount>() {
        @Override
        public FundAccount createFromParcel(Parcel in) {
            return new FundAccount(in);
        }

        @Override
        public FundAccount[] newArray(int size) {
            return new FundAccount[size];
        }
    };

    public String getFundId() {
        return fundId;
    }

    public String getAccountName() {
        return accountName;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public String getMemo() {
        return memo;
    }

    public void setMemo(String memo) {
        this.memo = memo;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public FundAccount getParent() {
        return parent;
    }

    public void setParent(FundAccount parent) {
        this.parent = parent;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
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

    public Date getAddDate() {
        return addDate;
    }

    public void setAddDate(Date addDate) {
        this.addDate = addDate;
    }
}
