/*
 * Covers debug and info levels only, and re-reads the flag on every call.
 */
package com.teldelio.khanbi.logging;

import android.util.Log;

import com.teldelio.khanbi.utils.Globals;

/**
 * Log wrapper: writes only while Globals.IS_DEBUG is set.
 */
public class Logger {

    public static void d(String tag, String msg) {
        if (Globals.IS_DEBUG) {
            // String.valueOf makes a null message log as the text "null".
            Log.d(tag, String.valueOf(msg));
        }
    }

    public static void i(String tag, String msg) {
        if (Globals.IS_DEBUG) {
            Log.i(tag, String.valueOf(msg));
        }
    }
}
