package com.lormevio.accounting.event;

/**
 * Asks the main screen to show the home tab.
 */
public class SwitchToAccountEvent {
}
