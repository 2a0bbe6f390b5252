package com.lormevio.accounting.event;

/**
 * Posted when a fund transfer has been deleted.
 */
public class TransferDeletedEvent {
}
