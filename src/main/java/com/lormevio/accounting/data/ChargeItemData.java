/*
 * A thin view over a UserCharge: every getter reads through to the wrapped charge, so changes to
 * that charge show here with nothing copied.
 */
package com.lormevio.accounting.data;

import com.lormevio.accounting.db.BillType;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.UserCharge;

import java.util.Date;

/**
 * One charge as the lists show it: the charge with its bill type and fund account loaded.
 */
public class ChargeItemData {
    private final UserCharge charge;

    public ChargeItemData(UserCharge charge) {
        this.charge = charge;
    }

    public UserCharge getCharge() {
        return charge;
    }

    public String getId() {
        return charge.getChargeId();
    }

    public Date getDate() {
        return charge.getDate();
    }

    public double getMoney() {
        return charge.getMoney();
    }

    public String getMemo() {
        return charge.getMemo();
    }

    public BillType getBillType() {
        return charge.getBillType();
    }

    public FundAccount getFundAccount() {
        return charge.getFundAccount();
    }

    /** Income adds to a balance (bill type 0); everything else is spending. */
    public boolean isIncome() {
        // A charge with no bill type counts as spending. ChargeListAdapter shows it with a minus
        // sign and the spending colour, and ChargeGroup adds it to the day's spending.
        return charge.getBillType() != null && charge.getBillType().getType() == 0;
    }
}
