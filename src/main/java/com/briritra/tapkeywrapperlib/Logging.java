package com.briritra.tapkeywrapperlib;

import android.util.Log;

/**
 * The wrapper's call log, written to Android's log.
 */
public class Logging {

    private static final String TAG = Logging.class.getCanonicalName();

    public static void LogToObject(String message) {
        Log.i(TAG, message);
    }
}
