/*
 * Carries the out and in charges of one transfer as a pair, and implements Parcelable so the pair
 * can travel in an Intent or a Bundle. Both charges can be changed through setters, and either may
 * be null.
 */
package com.lormevio.accounting.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.lormevio.accounting.db.UserCharge;

/**
 * The two charges of one fund transfer: the out charge (bill type "4") and the in charge ("3").
 */
public class FundTransferMergeData implements Parcelable {
    private UserCharge outCharge;
    private UserCharge inCharge;

    public FundTransferMergeData() {
    }

    protected FundTransferMergeData(Parcel in) {
        // The read order must match writeToParcel: out first, then in. Swapping only one side
        // would put each charge into the other's field.
        outCharge = in.readParcelable(UserCharge.class.getClassLoader());
        inCharge = in.readParcelable(UserCharge.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeParcelable also records the class name and accepts null, which readParcelable
        // returns as null.
        dest.writeParcelable(outCharge, flags);
        dest.writeParcelable(inCharge, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android looks up this field by name when unparcelling, so it must stay public static final
     * and be named CREATOR.
     */
    public static final Creator<FundTransferMergeData> CREATOR = new Creator<FundTransferMergeData>() {
        @Override
        public FundTransferMergeData createFromParcel(Parcel in) {
            return new FundTransferMergeData(in);
        }

        @Override
        public FundTransferMergeData[] newArray(int size) {
            return new FundTransferMergeData[size];
        }
    };

    public UserCharge getOutCharge() {
        return outCharge;
    }

    public void setOutCharge(UserCharge outCharge) {
        this.outCharge = outCharge;
    }

    public UserCharge getInCharge() {
        return inCharge;
    }

    public void setInCharge(UserCharge inCharge) {
        this.inCharge = inCharge;
    }
}
