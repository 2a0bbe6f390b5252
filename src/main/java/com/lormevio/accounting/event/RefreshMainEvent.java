package com.lormevio.accounting.event;

/**
 * Asks the main screen to re-apply the status bar and its padding.
 */
public class RefreshMainEvent {
}
