/*
 * Declares the charge operations that other code reaches through DataManager.getChargeService(),
 * where the instance is a ChargeRepository built with the shared UserService. Almost every
 * operation returns an RxJava Observable. mergeUserCharge and countUserCharges return plain
 * values, so they do their work during the call itself.
 */
package com.lormevio.accounting.service;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.lormevio.accounting.data.CreditRepaymentCharge;
import com.lormevio.accounting.data.FundAccountMoney;
import com.lormevio.accounting.data.FundTransferMergeData;
import com.lormevio.accounting.data.LoanOwedCharge;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserCharge;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;

import rx.Observable;

/**
 * Charges, their member rows, transfers and fund-account balances (implemented by ChargeRepository).
 */
public interface ChargeService {
    Observable<Integer> deleteChargeRecord(Context context, @NonNull UserCharge userCharge);

    Observable<UserCharge> getChargeById(Context context, @NonNull String chargeId);

    Observable<Integer> deleteChargeById(Context context, @NonNull String chargeId);

    Observable<Integer> updateChargeRecord(Context context, @NonNull UserCharge userCharge);

    Observable<Double> getFundAccountBalance(Context context, FundAccount fundAccount);

    Observable<Integer> saveFundAccountMoney(Context context, FundAccount fundAccount, double money);

    Observable<List<FundAccountMoney>> getUserFundAccountMoneys(Context context, User user);

    Observable<Integer> addOrModifyChargeRecord(Context context, @NonNull UserCharge userCharge, boolean isModifyDefault);

    Observable<Integer> addFundTransfer(Context context, User user, FundAccount fromFund, FundAccount toFund, String memo, double money);

    Observable<List<UserCharge>> getSyncUserCharge(Context context, User user, long version);

    /**
     * Takes two version numbers, syncVersion and version, and answers with a boolean directly
     * instead of through an Observable.
     */
    boolean mergeUserCharge(Context context, List<UserCharge> charges, long syncVersion, long version);

    /**
     * Unlike most methods here it is synchronous and lets a SQLException reach the caller, so
     * callers must catch it.
     */
    int countUserCharges(Context context, User user) throws SQLException;

    Observable<String> getLastChargeDate(Context context, String id);

    /**
     * bookId may be null here, and the overload below adds a billId that may also be null.
     */
    Observable<Date> getEarliestChargeDate(Context context, String userId, @Nullable String bookId);

    Observable<Date> getEarliestChargeDate(Context context, String userId, String bookId, @Nullable String billId);

    Observable<Integer> addFundChargeRecord(Context context, User user, FundAccount fundAccount, Date date, String memo, double money, String type);

    Observable<Integer> insertMemberCharges(Context context, User user);

    /**
     * mergeData may be null, while both accounts, the amount, the memo and the date are passed as
     * well.
     */
    Observable<Integer> saveFundTransfer(Context context, User user, @Nullable FundTransferMergeData mergeData, FundAccount fromAccount,
                                         FundAccount toAccount, double money, String memo, Date date);

    Observable<UserCharge> getLoanTransferCharge(Context context, User user, UserCharge loan, boolean isEarliest);

    Observable<UserCharge> getTransferCharge(Context context, String chargeId);

    Observable<List<UserCharge>> getChargesInLoanOwed(Context context, User user, String loanId);

    Observable<LoanOwedCharge> getChargeLoanOwed(Context context, String chargeId);

    Observable<Integer> deleteFundTransferData(Context context, User user, String chargeId1, String chargeId2);

    Observable<CreditRepaymentCharge> getCreditRepaymentCharge(Context context, String chargeId);
}
