package com.lormevio.accounting.service;

/**
 * Handed to ChargeRepository beside the version provider; the repository makes no calls of it.
 */
public interface ChargeSyncHelper {
}
