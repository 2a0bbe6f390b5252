/*
 * Carries the tapped charge in a public final field; the event holds no other state.
 */
package com.lormevio.accounting.data;

/**
 * Posted when a charge of the home list is tapped: the home tab opens it for editing.
 */
public class RecordResultEvent {
    public final ChargeItemData item;

    public RecordResultEvent(ChargeItemData item) {
        this.item = item;
    }
}
