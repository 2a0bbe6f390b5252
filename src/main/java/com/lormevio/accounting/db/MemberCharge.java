/*
 * Maps one row of bk_member_charge, which ties a UserCharge to a Member with an amount, for
 * OrmLite, Gson and Android Parcel. The two foreign objects are transient, so Gson does not see
 * them. Before JSON output, updateForeignId copies their ids into chargeId and memberId. After
 * JSON input, restoreForeignId rebuilds stub objects from those ids and clears them again. The
 * primary key is not free data: it is derived in getId from the charge id and member id, so both
 * foreign objects must be set before the id is read or the row is saved.
 */
package com.lormevio.accounting.db;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.lormevio.accounting.utils.AppUtils;
import com.google.gson.annotations.SerializedName;

import java.util.Date;

@DatabaseTable(tableName = "bk_member_charge")
public class MemberCharge implements Parcelable, IForeign {
    public static final String C_ID = "id";
    public static final String C_CHARGE_ID = "ichargeid";
    public static final String C_MEMBER_ID = "cmemberid";
    public static final String C_MONEY = "imoney";
    public static final String C_ADD_DATE = "cadddate";
    public static final String C_UPDATE_TIME = "cwritedate";
    public static final String C_VERSION = "iversion";
    public static final String C_OPERATOR_TYPE = "operatortype";

    /**
     * With useGetSet, OrmLite reads the key through getId, so the value persisted is the one
     * derived from the two foreign ids, not whatever setId last stored.
     */
    @DatabaseField(columnName = C_ID, id = true, useGetSet = true)
    private transient String id;

    /**
     * Auto-refresh is capped at one level, so loading a row fills the UserCharge, but refreshing
     * stops before going deeper.
     */
    @DatabaseField(columnName = C_CHARGE_ID, foreign = true, index = true, foreignAutoRefresh = true, maxForeignAutoRefreshLevel = 1)
    private transient UserCharge userCharge;

    @DatabaseField(columnName = C_MEMBER_ID, foreign = true, foreignAutoRefresh = true, maxForeignAutoRefreshLevel = 1)
    private transient Member member;

    @DatabaseField(columnName = C_MONEY, defaultValue = "0")
    @SerializedName(C_MONEY)
    private double money;

    @DatabaseField(columnName = C_ADD_DATE, dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss.SSS")
    @SerializedName(C_ADD_DATE)
    private Date addDate;

    @DatabaseField(columnName = C_UPDATE_TIME, dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss.SSS")
    @SerializedName(C_UPDATE_TIME)
    private Date updateTime;

    @DatabaseField(columnName = C_VERSION)
    @SerializedName(C_VERSION)
    private long version;

    @DatabaseField(columnName = C_OPERATOR_TYPE)
    @SerializedName(C_OPERATOR_TYPE)
    private int operationType;

    /**
     * chargeId and memberId are JSON-only carriers with no column; they are filled by
     * updateForeignId and cleared by restoreForeignId.
     */
    @SerializedName(C_CHARGE_ID)
    private String chargeId;

    @SerializedName(C_MEMBER_ID)
    private String memberId;

    public MemberCharge() {

    }

    public MemberCharge(UserCharge userCharge, Member member, double money) {
        this.userCharge = userCharge;
        this.member = member;
        this.money = money;
    }

    public MemberCharge(UserCharge userCharge, Member member, double money, Date updateTime, long version, int operationType) {
        this.userCharge = userCharge;
        this.member = member;
        this.money = money;
        this.updateTime = updateTime;
        this.version = version;
        this.operationType = operationType;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; -1 is the marker for a null
     * date.
     */
    protected MemberCharge(Parcel parcel) {
        id = parcel.readString();
        userCharge = parcel.readParcelable(UserCharge.class.getClassLoader());
        member = parcel.readParcelable(Member.class.getClassLoader());
        money = parcel.readDouble();
        version = parcel.readLong();
        operationType = parcel.readInt();
        long dateT = parcel.readLong();
        addDate = dateT == -1 ? null : new Date(dateT);
        dateT = parcel.readLong();
        updateTime = dateT == -1 ? null : new Date(dateT);
    }

    @Override
    public void updateForeignId() {

        chargeId = userCharge == null ? null : userCharge.getChargeId();

        memberId = member == null ? null : member.getMemberId();
    }

    @Override
    public void restoreForeignId() {

        // Stubs are built even when the ids are null, so userCharge and member are never null
        // after this call.
        userCharge = new UserCharge(chargeId);

        member = new Member(memberId);

        // Must run after both stubs exist, because getId dereferences them; with both ids null the
        // derived key is built from the string "nullnull".
        setId(getId());

        chargeId = null;

        memberId = null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(id);
        parcel.writeParcelable(userCharge, i);
        parcel.writeParcelable(member, i);
        parcel.writeDouble(money);
        parcel.writeLong(version);
        parcel.writeInt(operationType);
        // A null date is written as -1 so the reader can turn it back into null.
        parcel.writeLong(addDate == null ? -1 : addDate.getTime());
        parcel.writeLong(updateTime == null ? -1 : updateTime.getTime());
    }

    public static final Parcelable.Creator<MemberCharge> CREATOR = new Creator<MemberCharge>() {
        @Override
        public MemberCharge createFromParcel(Parcel parcel) {
            return new MemberCharge(parcel);
        }

        @Override
        public MemberCharge[] newArray(int i) {
            return new MemberCharge[i];
        }
    };

    /**
     * Throws NullPointerException if userCharge or member is null. For charge "c1" and member
     * "m1", the key is the hashCode of "c1m1", which may be negative, then "_", then
     * AppUtils.encode("c1m1").
     */
    public String getId() {
        return (userCharge.getChargeId() + member.getMemberId()).hashCode() + "_" + AppUtils.encode(userCharge.getChargeId() + member.getMemberId());
    }

    public void setId(String id) {
        this.id = id;
    }

    public UserCharge getUserCharge() {
        return userCharge;
    }

    public void setUserCharge(UserCharge userCharge) {
        this.userCharge = userCharge;
    }

    public Member getMember() {
        return member;
    }

    public void setMember(Member member) {
        this.member = member;
    }

    public double getMoney() {
        return money;
    }

    public void setMoney(double money) {
        this.money = money;
    }

    public Date getAddDate() {
        return addDate;
    }

    public void setAddDate(Date addDate) {
        this.addDate = addDate;
    }

    public Date getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(Date updateTime) {
        this.updateTime = updateTime;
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
