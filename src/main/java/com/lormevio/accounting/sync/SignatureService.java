/*
 * Estimates how far the server's clock is from the device's and adds that offset to local time.
 * init must run first. Until then, or without network or a valid reply, checkSignature leaves the
 * offset as it was, and getTimestamp gives plain device time.
 */
package com.lormevio.accounting.sync;

import android.content.Context;

import com.lormevio.accounting.data.NetResponse;
import com.lormevio.accounting.utils.ApiConstants;
import com.lormevio.accounting.utils.AppUtils;
import com.lormevio.accounting.utils.HttpClient;

import okhttp3.FormBody;

/**
 * Keeps the clock that signed requests (signMsg over mobileNo and timestamp) use in step with the
 * server's: checkSignature asks the server for its time (config/time) and keeps the difference;
 * getTimestamp gives the corrected time to sign with.
 */
public class SignatureService {
    private static Context appContext;
    /**
     * Server time minus device time in ms, starting at 0. It is volatile because checkSignature
     * writes it off the main thread while getTimestamp reads it from any thread.
     */
    private static volatile long clockOffset;

    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    /** Reads the server's clock; blocks, so call it off the main thread. */
    public static void checkSignature() {
        if (appContext == null || !AppUtils.isNetworkAvailable(appContext)) {
            return;
        }
        long sent = System.currentTimeMillis();
        NetResponse response = HttpClient.execute(ApiConstants.URL_SERVER_TIME, new FormBody.Builder());
        long received = System.currentTimeMillis();
        if (response.getCode() == 1 && response.getData() != null) {
            long serverTime = response.getData().optJSONObject("results").optLong("time", 0);
            if (serverTime > 0) {
                // Assumes the server read its clock halfway through the round trip: sent 1000,
                // received 1200 and server 5100 give 5100 - 1100 = 4000.
                clockOffset = serverTime - (sent + received) / 2;
            }
        }
    }

    /** The current time by the server's clock, in milliseconds, for request signatures. */
    public static long getTimestamp() {
        return System.currentTimeMillis() + clockOffset;
    }
}
