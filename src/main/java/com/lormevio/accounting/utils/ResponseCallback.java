/*
 * A one-method abstract callback; subclasses implement onResponse to receive a NetResponse.
 */
package com.lormevio.accounting.utils;

import com.lormevio.accounting.data.NetResponse;

/**
 * Receives a server answer from HttpClient on the main thread.
 */
public abstract class ResponseCallback {
    public abstract void onResponse(NetResponse response);
}
