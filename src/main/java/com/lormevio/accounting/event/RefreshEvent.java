package com.lormevio.accounting.event;

/**
 * Posted when the year-end summary has been closed for the user.
 */
public class RefreshEvent {
}
