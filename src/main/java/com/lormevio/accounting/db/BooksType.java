/*
 * Maps bk_books_type, with one row per book holding its display name, color, icon and position.
 * Books are indexed by owner, so a user's books can be queried on the cuserid column through the
 * C_USER_ID constant. The sync fields operationType, version and updateTime are set by the caller
 * before a write. A book can also travel in a Parcel, which carries every field except updateTime.
 */
package com.lormevio.accounting.db;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

/**
 * A book (账本) of charges. The user's default book has the user's id as its id.
 */
@DatabaseTable(tableName = "bk_books_type")
public class BooksType implements Parcelable {
    /**
     * The column-name constants let DAO queries filter by key or owner without repeating the
     * column strings.
     */
    public static final String C_ID = "cbooksid";
    public static final String C_USER_ID = "cuserid";

    @DatabaseField(columnName = C_ID, id = true)
    private String booksId;
    @DatabaseField(columnName = "cbooksname")
    private String name;
    @DatabaseField(columnName = "cbookscolor")
    private String color;
    @DatabaseField(columnName = "cicoin")
    private String icon;
    /**
     * Indexed because books are looked up by their owner.
     */
    @DatabaseField(columnName = C_USER_ID, index = true)
    private String userId;
    @DatabaseField(columnName = "iorder")
    private int order;
    @DatabaseField(columnName = "operatortype")
    private int operationType;
    @DatabaseField(columnName = "iversion")
    private long version;
    /**
     * Written as text with milliseconds, in the same format as the other entities' write times.
     */
    @DatabaseField(columnName = "cwritedate", dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss.SSS")
    private Date updateTime;

    public BooksType() {
    }

    /**
     * Sets only the key, which is enough for a reference or a delete by id.
     */
    public BooksType(String booksId) {
        this.booksId = booksId;
    }

    /**
     * Reads in exactly the order writeToParcel writes. updateTime is not in the parcel, so a book
     * rebuilt here has a null updateTime until it is set again.
     */
    protected BooksType(Parcel in) {
        booksId = in.readString();
        name = in.readString();
        color = in.readString();
        icon = in.readString();
        userId = in.readString();
        order = in.readInt();
        operationType = in.readInt();
        version = in.readLong();
    }

    /**
     * A new field needs a write here and a read at the same position in the Parcel constructor, or
     * every later read picks up the wrong value.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(booksId);
        dest.writeString(name);
        dest.writeString(color);
        dest.writeString(icon);
        dest.writeString(userId);
        dest.writeInt(order);
        dest.writeInt(operationType);
        dest.writeLong(version);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android finds this static field by name when it rebuilds a book from a Parcel.
     */
    public static final Creator<BooksType> CREATOR = new Creator<BooksType>() {
        @Override
        public BooksType createFromParcel(Parcel in) {
            return new BooksType(in);
        }

        @Override
        public BooksType[] newArray(int size) {
            return new BooksType[size];
        }
    };

    public String getBooksId() {
        return booksId;
    }

    public void setBooksId(String booksId) {
        this.booksId = booksId;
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

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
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
