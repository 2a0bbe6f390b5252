package com.lormevio.accounting.event;

/**
 * Posted when the first sync after sign-in has handed over to background loading.
 */
public class SyncCompleteEvent {
}
