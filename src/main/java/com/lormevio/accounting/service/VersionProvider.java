/*
 * Declares one asynchronous lookup: given a Context and a user ID, an Observable that delivers
 * that user's version as a Long.
 */
package com.lormevio.accounting.service;

import android.content.Context;

import rx.Observable;

/**
 * Gives a user's sync version: every local change is stamped with it plus one, so the next sync
 * picks the change up.
 */
public interface VersionProvider {
    Observable<Long> getVersion(Context context, String userId);
}
