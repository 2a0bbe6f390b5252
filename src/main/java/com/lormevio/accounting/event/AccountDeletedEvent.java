/*
 * Carries the deleted charge, or null when several charges changed at once, and an int type that
 * receivers use to decide how to reload.
 */
package com.lormevio.accounting.event;

import com.lormevio.accounting.db.UserCharge;

/**
 * Posted when charges were deleted. charge is the deleted charge, or null when several changed;
 * type 2 marks a change that always reloads the charge list.
 */
public class AccountDeletedEvent {
    /**
     * Null when the event covers more than one charge, so receivers must check for it.
     */
    public final UserCharge charge;
    public final int type;

    public AccountDeletedEvent(UserCharge charge, int type) {
        this.charge = charge;
        this.type = type;
    }
}
