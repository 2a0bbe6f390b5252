package com.lormevio.accounting.event;

/**
 * Asks the main screen to open the books drawer.
 */
public class OpenBooksEvent {
}
