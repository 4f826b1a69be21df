package net.talveren.asdk.core;

import android.content.Context;

import net.talveren.android.tracker.core.TrackerCore;

/**
 * Looks up the application's resources by name, for SDK code that cannot see the app's R.
 */
public final class RR {

    /**
     * Returns the R.string id of the given name, or 0 when the app has no such string.
     */
    public static int string(String name) {
        Context context = TrackerCore.getInstance().getContext();
        return context.getResources().getIdentifier(name, "string", context.getPackageName());
    }
}
