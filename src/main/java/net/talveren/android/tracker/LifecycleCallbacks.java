package net.talveren.android.tracker;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Registered by startNewSession(Application), which has no activity of its own: keeps the
 * tracker's activity, the one the interstitial is shown in, the one last created or resumed.
 */
final class LifecycleCallbacks implements Application.ActivityLifecycleCallbacks {

    @Override
    public final void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        GreeServiceTracker.getInstance().mCallerActivity = activity;
    }

    @Override
    public final void onActivityResumed(Activity activity) {
        GreeServiceTracker.getInstance().mCallerActivity = activity;
    }

    @Override
    public final void onActivityStarted(Activity activity) {
    }

    @Override
    public final void onActivityPaused(Activity activity) {
    }

    @Override
    public final void onActivityStopped(Activity activity) {
    }

    @Override
    public final void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public final void onActivityDestroyed(Activity activity) {
    }
}
