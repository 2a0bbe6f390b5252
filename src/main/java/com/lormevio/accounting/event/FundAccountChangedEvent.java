/*
 * Immutable: pairs the affected account with a type code, where 0 means added, 1 means changed and
 * 2 means deleted.
 */
package com.lormevio.accounting.event;

import com.lormevio.accounting.db.FundAccount;

/**
 * Posted when a fund account changed: type 0 added, 1 changed (balance or transfer), 2 deleted.
 */
public class FundAccountChangedEvent {
    public final FundAccount account;
    public final int type;

    public FundAccountChangedEvent(FundAccount account, int type) {
        this.account = account;
        this.type = type;
    }
}
