package com.zenravio.sdk.utils;

import android.util.Log;

/**
 * Log output of the account SDK. debug lines are written only while debug is on.
 */
public class LogUtil {
    public static boolean debug = true;

    public static void info(String tag, String msg) {
        Log.i(tag, "" + msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, "" + msg);
    }

    public static void debug(String tag, String msg) {
        if (debug) {
            Log.d(tag, "" + msg);
        }
    }
}
