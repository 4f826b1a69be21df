package net.talveren.asdk.core.util;

import android.os.Handler;
import android.os.Looper;

/**
 * Small helpers of the platform SDK.
 */
public final class Util {

    /**
     * Runs the action now when called on the main thread, otherwise posts it to the main looper.
     */
    public static void runOnUiThread(Runnable action) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            action.run();
        } else {
            new Handler(Looper.getMainLooper()).post(action);
        }
    }
}
