package net.talveren.asdk.api;

import net.talveren.android.tracker.core.TrackerCore;

/**
 * The platform as the application sees it.
 */
public final class GreePlatform {

    /**
     * The signed-in user's id, or "" when nobody is signed in.
     */
    public static String getLocalUserId() {
        return TrackerCore.getUserId();
    }
}
