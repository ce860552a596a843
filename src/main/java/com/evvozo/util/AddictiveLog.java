/*
 * Static wrappers over Android's Log that tag every message "EvvoZo". Debug output stays off
 * because the debug flag starts false and nothing here sets it.
 */
package com.evvozo.util;

import android.util.Log;

public class AddictiveLog {

    private static String logTag = "EvvoZo";
    private static boolean debug = false;

    public static void Debug(String message) {
        if (debug) {
            Log.d(logTag, message);
        }
    }

    public static void Info(String message) {
        Log.i(logTag, message);
    }

    public static void Warning(String message) {
        Log.w(logTag, message);
    }

    public static void Error(String message) {
        Log.e(logTag, message);
    }
}
