/*
 * Forwards verbose messages to the Android log under the caller's tag.
 */
package com.velvitra.utils;

import android.util.Log;

public class Logger {

    public static void logVerbose(String tag, String msg) {
        Log.v(tag, msg);
    }
}
