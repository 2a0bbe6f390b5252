package com.d.a;

import android.content.Context;
import android.util.Log;

import java.util.Map;

/**
 * Stand-in for the analytics SDK the app reports its events to. It only logs each event locally and
 * sends nothing anywhere.
 */
public class c_2 {
    private static final String TAG = "Analytics";

    /** Records the event with its label. */
    public static void a(Context context, String eventId, String label) {
        Log.i(TAG, eventId + " " + label);
    }

    /** Records the event with its attributes and a count. */
    public static void a(Context context, String eventId, Map<String, String> values, int count) {
        Log.i(TAG, eventId + " " + values + " x" + count);
    }
}
