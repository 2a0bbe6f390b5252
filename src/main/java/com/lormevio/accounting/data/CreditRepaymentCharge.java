/*
 * An immutable bundle of three values fixed in the constructor: the charge, its CreditRepayment
 * and the card account's name as a plain string. Showing the name needs no lookup of the account.
 * Nothing here checks that the three belong together.
 */
package com.lormevio.accounting.data;

import com.lormevio.accounting.db.CreditRepayment;
import com.lormevio.accounting.db.UserCharge;

/**
 * A credit-card repayment charge with its repayment and the name of the card's account.
 */
public class CreditRepaymentCharge {
    private final UserCharge charge;
    private final CreditRepayment repayment;
    private final String creditAccountName;

    public CreditRepaymentCharge(UserCharge charge, CreditRepayment repayment, String creditAccountName) {
        this.charge = charge;
        this.repayment = repayment;
        this.creditAccountName = creditAccountName;
    }

    public UserCharge getCharge() {
        return charge;
    }

    public CreditRepayment getRepayment() {
        return repayment;
    }

    public String getCreditAccountName() {
        return creditAccountName;
    }
}
