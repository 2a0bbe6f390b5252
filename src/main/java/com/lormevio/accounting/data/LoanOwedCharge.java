/*
 * An immutable pair of a UserCharge and the LoanOwed it belongs to. Both are fixed in the
 * constructor and returned as given.
 */
package com.lormevio.accounting.data;

import com.lormevio.accounting.db.LoanOwed;
import com.lormevio.accounting.db.UserCharge;

/**
 * A loan charge with the loan it belongs to.
 */
public class LoanOwedCharge {
    private final UserCharge charge;
    private final LoanOwed loanOwed;

    public LoanOwedCharge(UserCharge charge, LoanOwed loanOwed) {
        this.charge = charge;
        this.loanOwed = loanOwed;
    }

    public UserCharge getCharge() {
        return charge;
    }

    public LoanOwed getLoanOwed() {
        return loanOwed;
    }
}
