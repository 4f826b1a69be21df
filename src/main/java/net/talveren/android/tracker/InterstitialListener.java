package net.talveren.android.tracker;

import android.util.Log;

import net.talveren.android.tracker.ad.AdView;
import net.talveren.android.tracker.ad.ImageLoadCallback;
import net.talveren.android.tracker.device.AdErrorCode;

/**
 * Status listener of the tracker's interstitial: shows it once its frame is loaded. On an error
 * nothing is shown.
 */
final class InterstitialListener implements ImageLoadCallback {
    final GreeServiceTracker tracker;

    InterstitialListener(GreeServiceTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public final void onError(AdErrorCode error) {
        Log.w("TrackerLog", "interstitial not shown: " + error);
    }

    @Override
    public final void onLoaded(AdView view) {
        tracker.getInterstitial().show();
    }
}
