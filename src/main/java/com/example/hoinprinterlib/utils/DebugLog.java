/*
 * Writes each debug message to the Android log under one fixed tag.
 */
package com.example.hoinprinterlib.utils;

import android.util.Log;

public class DebugLog {

    private static final String TAG = "HoinPrinter";

    public static void LogD(String msg) {
        Log.d(TAG, msg);
    }
}
