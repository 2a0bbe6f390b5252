/*
 * Maps bk_bill_type rows and lets a category cross Android component boundaries inside a Parcel.
 * The seven-argument constructor is the one place that fills every field, and both the seeding in
 * DBHelper and the Parcel constructor go through it.
 */
package com.lormevio.accounting.db;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A charge category. type 0 adds to a balance (income), any other type subtracts (spending).
 * state 1 is a category the user picks, 0 a system one ("1"/"2" balance corrections, "5"–"8" loans)
 * and 2 the transfer pair "3" (in) and "4" (out).
 */
@DatabaseTable(tableName = "bk_bill_type")
public class BillType implements Parcelable {
    public static final String C_ID = "id";

    /**
     * C_ID lets queries name the key column without repeating the string.
     */
    @DatabaseField(columnName = C_ID, id = true)
    private String id;
    @DatabaseField(columnName = "cname")
    private String name;
    @DatabaseField(columnName = "itype")
    private int type;
    @DatabaseField(columnName = "istate")
    private int state;
    @DatabaseField(columnName = "cicoin")
    private String icon;
    @DatabaseField(columnName = "ccolor")
    private String color;
    /**
     * The seed gives each type its position in the seed list, so "1001", the ninth entry, gets
     * order 8.
     */
    @DatabaseField(columnName = "iorder")
    private int order;

    public BillType() {
    }

    public BillType(String id) {
        this.id = id;
    }

    public BillType(String id, String name, int type, int state, String icon, String color, int order) {
        this.id = id;
        this.name = name;
        this.type = type;
        this.state = state;
        this.icon = icon;
        this.color = color;
        this.order = order;
    }

    protected BillType(Parcel in) {
        // Java evaluates these arguments left to right, so the reads happen in the same order
        // writeToParcel writes the fields. Changing one order without the other swaps fields of
        // the same kind, such as name and icon, with no error.
        this(in.readString(), in.readString(), in.readInt(), in.readInt(), in.readString(), in.readString(), in.readInt());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeInt(type);
        dest.writeInt(state);
        dest.writeString(icon);
        dest.writeString(color);
        dest.writeInt(order);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android finds this static field by name when it rebuilds a BillType from a Parcel.
     */
    public static final Creator<BillType> CREATOR = new Creator<BillType>() {
        @Override
        public BillType createFromParcel(Parcel in) {
            return new BillType(in);
        }

        @Override
        public BillType[] newArray(int size) {
            return new BillType[size];
        }
    };

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getType() {
        return type;
    }

    public int getState() {
        return state;
    }

    public String getIcon() {
        return icon;
    }

    public String getColor() {
        return color;
    }

    public int getOrder() {
        return order;
    }
}
