/*
 * Static wrappers over android.util.Log under one fixed tag. dt appends a Tag to that tag, giving
 * tags such as ChatLib:DB.
 */
package com.sendbird.android.log;

import android.util.Log;

public final class Logger {
    private static final String TAG = "ChatLib";

    private Logger() {}

    public static void d(String format, Object... args) {
        Log.d(TAG, format(format, args));
    }

    public static void d(Throwable t) {
        Log.d(TAG, "", t);
    }

    public static void dt(Tag tag, String format, Object... args) {
        Log.d(TAG + ":" + tag, format(format, args));
    }

    public static void i(String format, Object... args) {
        Log.i(TAG, format(format, args));
    }

    public static void w(String format, Object... args) {
        Log.w(TAG, format(format, args));
    }

    public static void e(String format, Object... args) {
        Log.e(TAG, format(format, args));
    }

    public static void e(Throwable t) {
        Log.e(TAG, "", t);
    }

    private static String format(String format, Object... args) {
        // Without arguments the text is logged as is, so a message with a bare % sign never
        // reaches String.format and cannot throw.
        return args == null || args.length == 0 ? format : String.format(format, args);
    }
}
