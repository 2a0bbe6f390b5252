package com.lormevio.accounting.event;

/**
 * Posted when the budgets of the current book changed.
 */
public class BookChangedEvent {
}
