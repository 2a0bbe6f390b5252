package com.lormevio.accounting.event;

/**
 * Posted when the fund list enters or leaves sort mode.
 */
public class RefreshEvent2 {
}
