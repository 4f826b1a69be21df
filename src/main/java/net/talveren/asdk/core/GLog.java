/*
 * Writes tagged debug, warning and error messages, and a throwable's stack trace, to the Android
 * log.
 */
package net.talveren.asdk.core;

import android.util.Log;

/**
 * The platform's log, written to the Android log.
 */
public final class GLog {

    public static void d(String tag, String message) {
        // String.valueOf logs a null message as the text "null".
        Log.d(tag, String.valueOf(message));
    }

    public static void w(String tag, String message) {
        Log.w(tag, String.valueOf(message));
    }

    public static void e(String tag, String message) {
        Log.e(tag, String.valueOf(message));
    }

    public static void printStackTrace(String tag, Throwable t) {
        Log.e(tag, Log.getStackTraceString(t));
    }
}
