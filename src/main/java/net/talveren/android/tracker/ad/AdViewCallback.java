/*
 * Passes LoadAdTask results back to its AdView: errors, and responses without a campaign, go to
 * the view's status listener and reset the shared state to idle, while a real campaign moves on to
 * loading the frame.
 */
package net.talveren.android.tracker.ad;

import net.talveren.android.tracker.device.AdErrorCode;

final class AdViewCallback implements AdCallback {
    final AdView view;

    AdViewCallback(final AdView view) {
        this.view = view;
    }
    @Override
    public final void onError(final AdErrorCode error) {
        if (view.statusListener != null) {
            view.statusListener.onError(error);
        }
        AdView.state = 0;
    }

    @Override
    public final void onAdLoaded(final AdCampaign result) {
        if (!result.hasCampaign()) {
            if (view.statusListener != null) {
                view.statusListener.onError(AdErrorCode.NO_AD);
            }
            AdView.state = 0;
        } else {
            view.loadFrame(result);
        }
    }
}
