package net.talveren.android.tracker.ad;

import net.talveren.android.tracker.device.AdErrorCode;

/**
 * Outcome of an ad request (LoadAdTask).
 */
public interface AdCallback {
    void onError(AdErrorCode error);

    void onAdLoaded(AdCampaign result);
}
