/*
 * Maps one row of bk_user_charge, a single bookkeeping entry, for OrmLite, Gson and Android
 * Parcel. For JSON, the relations (user, bill type, fund account, books type) and the bill date
 * are swapped for plain strings. updateForeignId copies their ids, formats the date as yyyy-MM-dd
 * into dateForSync, then nulls the objects. restoreForeignId rebuilds stub objects from the ids
 * and parses the date back. The two must be called as a pair around serialization, because between
 * them the entity has no relations. Fields carrying Gson @Since are left out when Gson is
 * configured with a lower version. Parcel reading mirrors the writing order, and null dates are
 * parceled as the current time.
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
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;

@DatabaseTable(tableName = "bk_user_charge")
public class UserCharge implements Parcelable, IForeign {
    public static final String C_CHARGE_ID = "ichargeid";
    public static final String C_USER_ID = "cuserid";
    public static final String C_MONEY = "imoney";
    public static final String C_BILL_ID = "ibillid";
    public static final String C_FID = "ifunsid";
    public static final String C_DATE = "cbilldate";
    @Since(1.1)
    public static final String C_MEMO = "cmemo";
    @Since(1.1)
    public static final String C_IMG_URL = "cimgurl";
    @Since(1.1)
    public static final String C_THUMBURL = "thumburl";

    public static final String C_UPDATE_TIME = "cwritedate";
    public static final String C_VERSION = "iversion";
    public static final String C_OPERATOR_TYPE = "operatortype";
    @Since(1.4)
    public static final String C_BOOKS_ID = "cbooksid";
    @Since(1.8)
    public static final String C_C_ADD_DATE = "clientadddate";
    @Since(1.9)
    public static final String C_TYPE = "ichargetype";
    @Since(1.9)
    public static final String C_TYPE_ID = "cid";
    @Since(1.1)
    @Deprecated
    public static final String C_CONFIG_ID = "iconfigid";
    @Deprecated
    @Since(1.7)
    public static final String C_LOAN_ID = "loanid";


    /**
     * Values for the type field; the TYPE annotation lists no values, so setType accepts any int.
     */
    public static final int TYPE_CONFIG = 1;//自动记账
    public static final int TYPE_LOAN = 2;
    public static final int TYPE_REPAYMENT = 3;
    public static final int TYPE_TRANSFER = 4;//转账

    @Retention(RetentionPolicy.SOURCE)
    public @interface TYPE {

    }

    /**
     * Primary key, also sent as-is in JSON.
     */
    @DatabaseField(columnName = C_CHARGE_ID, id = true)
    @SerializedName(C_CHARGE_ID)
    private String chargeId;

    /**
     * Required on insert; transient, so JSON carries it only as userId.
     */
    @DatabaseField(columnName = C_USER_ID, canBeNull = false, foreign = true)
    private transient User user;

    @DatabaseField(columnName = C_MONEY, defaultValue = "0")
    @SerializedName(C_MONEY)
    private double money;

    /**
     * Auto-refresh fills the whole BillType on query; transient, so JSON uses billId instead.
     */
    @DatabaseField(columnName = C_BILL_ID, canBeNull = false, foreign = true, index = true, foreignAutoRefresh = true)
    private transient BillType billType;

    @DatabaseField(columnName = C_FID, canBeNull = false, foreign = true, index = true, foreignAutoRefresh = true)
    private transient FundAccount fundAccount;

    /**
     * The column keeps only the day, so any time of day is lost on save; transient, so JSON
     * carries dateForSync instead.
     */
    @DatabaseField(columnName = C_DATE, dataType = DataType.DATE_STRING, format = "yyyy-MM-dd", index = true)
    private transient Date date;

    /**
     * JSON-only text form of date, with no column.
     */
    @SerializedName(C_DATE)
    private String dateForSync;

    @Since(1.1)
    @DatabaseField(columnName = C_MEMO)
    @SerializedName(C_MEMO)
    private String memo;

    @Since(1.1)
    @DatabaseField(columnName = C_IMG_URL)
    @SerializedName(C_IMG_URL)
    private String imgUrl;

    @Since(1.1)
    @DatabaseField(columnName = C_THUMBURL)
    @SerializedName(C_THUMBURL)
    private String imgThumbUrl;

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
     * Not transient, unlike the other relations; updateForeignId nulls it so Gson does not emit
     * the nested object.
     */
    @DatabaseField(columnName = C_BOOKS_ID, defaultValue = "0", foreign = true, index = true, foreignAutoRefresh = true)
    @Since(1.4)
    private BooksType booksType;

    @DatabaseField(columnName = C_C_ADD_DATE, dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss.SSS")
    @SerializedName(C_C_ADD_DATE)
    @Since(1.8)
    private Date clientAddDate;

    /**
     * userId, fundId, booksId and billId are JSON-only and have no columns; they are valid only
     * after updateForeignId or after Gson input.
     */
    @SerializedName(C_USER_ID)
    private String userId;

    @SerializedName(C_FID)
    private String fundId;

    @SerializedName(C_BOOKS_ID)
    private String booksId;

    @SerializedName(C_BILL_ID)
    private String billId;

    @Since(1.9)
    @SerializedName(C_TYPE)
    @DatabaseField(columnName = C_TYPE)
    private int type;

    @Since(1.9)
    @SerializedName(C_TYPE_ID)
    @DatabaseField(columnName = C_TYPE_ID)
    private String typeId;

    /**
     * Not a column and not serialized; it is empty unless a caller sets it.
     */
    private transient Collection<MemberCharge> memberCharges;

    public UserCharge() {
    }

    public UserCharge(String chargeId) {
        this.chargeId = chargeId;
    }

    /**
     * The read order must match writeToParcel field for field; all three dates come back non-null.
     */
    protected UserCharge(Parcel parcel) {
        chargeId = parcel.readString();
        user = parcel.readParcelable(User.class.getClassLoader());
        billType = parcel.readParcelable(BillType.class.getClassLoader());
        fundAccount = parcel.readParcelable(FundAccount.class.getClassLoader());
        money = parcel.readDouble();
        date = new Date(parcel.readLong());
        memo = parcel.readString();
        imgUrl = parcel.readString();
        imgThumbUrl = parcel.readString();
        version = parcel.readLong();
        operationType = parcel.readInt();
        updateTime = new Date(parcel.readLong());
        booksType = parcel.readParcelable(BooksType.class.getClassLoader());
        clientAddDate = new Date(parcel.readLong());
        type = parcel.readInt();
        typeId = parcel.readString();
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(chargeId);
        parcel.writeParcelable(user, i);
        parcel.writeParcelable(billType, i);
        parcel.writeParcelable(fundAccount, i);
        parcel.writeDouble(money);
        // A null date is parceled as the current time, so a round trip turns null into "now".
        // updateTime and clientAddDate below behave the same way.
        parcel.writeLong(date == null ? System.currentTimeMillis() : date.getTime());
        parcel.writeString(memo);
        parcel.writeString(imgUrl);
        parcel.writeString(imgThumbUrl);
        parcel.writeLong(version);
        parcel.writeInt(operationType);
        parcel.writeLong(updateTime == null ? System.currentTimeMillis() : updateTime.getTime());
        parcel.writeParcelable(booksType, i);
        parcel.writeLong(clientAddDate == null ? System.currentTimeMillis() : clientAddDate.getTime());
        parcel.writeInt(type);
        parcel.writeString(typeId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<UserCharge> CREATOR = new Creator<UserCharge>() {
        @Override
        public UserCharge createFromParcel(Parcel parcel) {
            return new UserCharge(parcel);
        }

        @Override
        public UserCharge[] newArray(int i) {
            return new UserCharge[i];
        }
    };

    /**
     * loanId and autoConfigId are still mapped columns and JSON fields, even though their name
     * constants are deprecated.
     */
    @DatabaseField(columnName = C_LOAN_ID)
    @SerializedName(C_LOAN_ID)
    private String loanId;
    @DatabaseField(columnName = C_CONFIG_ID)
    @SerializedName(C_CONFIG_ID)
    @Since(1.1)
    private String autoConfigId;

    @Override
    public void updateForeignId() {

        userId = user == null ? null : user.getUserId();

        fundId = fundAccount == null ? null : fundAccount.getFundId();

        // A missing bill type becomes "-1" rather than null, so restoreForeignId always builds a
        // BillType, for example BillType("-1").
        billId = billType == null ? "-1" : billType.getId();

        booksId = booksType == null ? null : booksType.getBooksId();

        //cbilldate时间，转换为yyyy-MM-dd的无时区格式
        if (dateFormat == null) {
            // Created once and kept in the static field, so every UserCharge shares it.
            dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);

        }
        // A null date becomes the empty string. When restored, "" fails to parse, the exception is
        // swallowed, and date stays null.
        dateForSync = date == null ? "" : dateFormat.format(date);

        // After this point the entity holds only ids, until restoreForeignId runs.
        user = null;
        fundAccount = null;
        billType = null;
        date = null;
        booksType = null;
    }

    @Override
    public void restoreForeignId() {

        // Restored objects are stubs holding only their ids; callers must refresh them to get
        // other data.
        user = userId == null ? null : new User(userId);

        // Built even when billId is null, which matches the "-1" default set in updateForeignId.
        billType = new BillType(billId);

        fundAccount = fundId == null ? null : new FundAccount(fundId);

        booksType = booksId == null ? null : new BooksType(booksId);

        try {
            if (dateFormat == null) {
                dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
            }
            // A missing value, or one that fails to parse, is ignored and leaves date as it was. A
            // parsed date is midnight of that day in the default time zone.
            if (dateForSync != null)
                date = dateFormat.parse(dateForSync);
        } catch (ParseException e) {
        }
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public String getChargeId() {
        return chargeId;
    }

    public void setChargeId(String chargeId) {
        this.chargeId = chargeId;
    }


    public double getMoney() {
        return money;
    }

    /**
     * Takes a boxed Double, so passing null throws NullPointerException during unboxing.
     */
    public void setMoney(Double money) {
        this.money = money;
    }

    public BillType getBillType() {
        return billType;
    }

    public void setBillType(BillType billType) {
        this.billType = billType;
    }

    public FundAccount getFundAccount() {
        return fundAccount;
    }

    public void setFundAccount(FundAccount fundAccount) {
        this.fundAccount = fundAccount;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public Date getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(Date updateTime) {
        this.updateTime = updateTime;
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

    public String getImgThumbUrl() {
        return imgThumbUrl;
    }

    public void setImgThumbUrl(String imgThumbUrl) {
        this.imgThumbUrl = imgThumbUrl;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }

    public String getMemo() {
        return memo;
    }

    public void setMemo(String memo) {
        this.memo = memo;
    }

    public BooksType getBooksType() {
        return booksType;
    }

    public void setBooksType(BooksType booksType) {
        this.booksType = booksType;
    }

    public Collection<MemberCharge> getMemberCharges() {
        return memberCharges;
    }

    public void setMemberCharges(Collection<MemberCharge> memberCharges) {
        this.memberCharges = memberCharges;
    }

    public Date getClientAddDate() {
        return clientAddDate;
    }

    public void setClientAddDate(Date clientAddDate) {
        this.clientAddDate = clientAddDate;
    }

    /**
     * Returns the column name constant, not this entry's id.
     */
    public static String getcChargeId() {
        return C_CHARGE_ID;
    }

    public int getType() {
        return type;
    }

    public void setType(@TYPE int type) {
        this.type = type;
    }

    public String getTypeId() {
        return typeId;
    }

    public void setTypeId(String typeId) {
        this.typeId = typeId;
    }

    public String getLoanId() {
        return loanId;
    }

    public void setLoanId(String loanId) {
        this.loanId = loanId;
    }

    public String getAutoConfigId() {
        return autoConfigId;
    }

    public void setAutoConfigId(String autoConfigId) {
        this.autoConfigId = autoConfigId;
    }

    @Override
    public String toString() {
        // Prints dateForSync alongside date, so after updateForeignId it shows the formatted day
        // while date shows null.
        return "UserCharge{" +
                "chargeId='" + chargeId + '\'' +
                ", user=" + user +
                ", money=" + money +
                ", billType=" + billType +
                ", fundAccount=" + fundAccount +
                ", date=" + date +
                ", dateForSync='" + dateForSync + '\'' +
                ", memo='" + memo + '\'' +
                ", imgUrl='" + imgUrl + '\'' +
                ", imgThumbUrl='" + imgThumbUrl + '\'' +
                ", " +
                " booksType=" + booksType +
                ", updateTime=" + updateTime +
                ", version=" + version +
                ", operationType=" + operationType +
                '}';
    }

    /**
     * Lazily set by updateForeignId or restoreForeignId, whichever runs first.
     */
    private static SimpleDateFormat dateFormat;

}
