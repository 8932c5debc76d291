package com.briritra.tapkeywrapperlib;

import android.util.Log;

public class Logging {

    private static final String TAG = "TapkeyWrapper";

    public static void LogToObject(String message) {
        Log.i(TAG, message);
    }
}
