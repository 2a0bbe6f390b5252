/*
 * Maps one row of bk_user through ORMLite and carries a user between components as a Parcelable.
 * The current book is a foreign column holding only the book's id; with foreignAutoRefresh ORMLite
 * loads the whole BooksType whenever a user is queried. The parcel form nests the book as its own
 * Parcelable and leaves out lastLoginTime, so a user rebuilt from a parcel has no last login time.
 * UserExtra is a read-only snapshot of treeDays built on each request.
 */
package com.lormevio.accounting.db;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

/**
 * A user of the app: a local, unregistered one until the user signs in. booksType is the current
 * book; syncVersion is the version of the user's data the server last confirmed.
 */
@DatabaseTable(tableName = "bk_user")
public class User implements Parcelable {
    /**
     * Public so that queries elsewhere can name the key column without repeating the string.
     */
    public static final String C_ID = "cuserid";

    @DatabaseField(columnName = C_ID, id = true)
    private String userId;
    @DatabaseField(columnName = "cmobileno")
    private String mobileNo;
    @DatabaseField(columnName = "crealname")
    private String realName;
    @DatabaseField(columnName = "cicon")
    private String icon;
    @DatabaseField(columnName = "usersignature")
    private String userSignature;
    @DatabaseField(columnName = "registerstate")
    private int registerState;
    @DatabaseField(columnName = "ctoken")
    private String token;
    /**
     * Each query of a user triggers a second query for this book; a user with no book leaves the
     * field null.
     */
    @DatabaseField(columnName = "cbooksid", foreign = true, foreignAutoRefresh = true)
    private BooksType booksType;
    @DatabaseField(columnName = "isyncversion")
    private long syncVersion;
    @DatabaseField(columnName = "itreedays")
    private int treeDays;
    /**
     * Stored as text in the same millisecond format as the other write-time columns.
     */
    @DatabaseField(columnName = "clastlogin", dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss.SSS")
    private Date lastLoginTime;

    public User() {
    }

    public User(String userId) {
        this.userId = userId;
    }

    /**
     * The order of reads must match writeToParcel exactly. readParcelable needs the BooksType
     * class loader to find its CREATOR; a null book written by writeParcelable comes back as null.
     */
    protected User(Parcel in) {
        userId = in.readString();
        mobileNo = in.readString();
        realName = in.readString();
        icon = in.readString();
        userSignature = in.readString();
        registerState = in.readInt();
        token = in.readString();
        booksType = in.readParcelable(BooksType.class.getClassLoader());
        syncVersion = in.readLong();
        treeDays = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(userId);
        dest.writeString(mobileNo);
        dest.writeString(realName);
        dest.writeString(icon);
        dest.writeString(userSignature);
        dest.writeInt(registerState);
        dest.writeString(token);
        // Passes the same flags on to the book.
        dest.writeParcelable(booksType, flags);
        dest.writeLong(syncVersion);
        dest.writeInt(treeDays);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<User> CREATOR = new Creator<User>() {
        @Override
        public User createFromParcel(Parcel in) {
            return new User(in);
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }
    };

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getMobileNo() {
        return mobileNo;
    }

    public void setMobileNo(String mobileNo) {
        this.mobileNo = mobileNo;
    }

    public String getRealName() {
        return realName;
    }

    public void setRealName(String realName) {
        this.realName = realName;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getUserSignature() {
        return userSignature;
    }

    public void setUserSignature(String userSignature) {
        this.userSignature = userSignature;
    }

    /**
     * Only state 1 counts as registered; 0 or any other value returns false.
     */
    public boolean isUserRegistered() {
        return registerState == 1;
    }

    public void setRegisterState(int registerState) {
        this.registerState = registerState;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public BooksType getBooksType() {
        return booksType;
    }

    public void setBooksType(BooksType booksType) {
        this.booksType = booksType;
    }

    public long getSyncVersion() {
        return syncVersion;
    }

    public void setSyncVersion(long syncVersion) {
        this.syncVersion = syncVersion;
    }

    public void setTreeDays(int treeDays) {
        this.treeDays = treeDays;
    }

    /**
     * Builds a new snapshot on each call, so a UserExtra fetched earlier does not reflect a later
     * setTreeDays.
     */
    public UserExtra getUserExtra() {
        return new UserExtra(treeDays);
    }

    public void setLastLoginTime(Date lastLoginTime) {
        this.lastLoginTime = lastLoginTime;
    }

    /**
     * Figures derived from the user's records: treeDays is the number of days with charges.
     */
    public static class UserExtra {
        private final int treeDays;

        /**
         * Package-private, so only code in this package can create one; others get it through
         * getUserExtra.
         */
        UserExtra(int treeDays) {
            this.treeDays = treeDays;
        }

        public int getTreeDays() {
            return treeDays;
        }
    }
}
