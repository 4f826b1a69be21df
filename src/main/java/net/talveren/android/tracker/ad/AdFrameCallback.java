package net.talveren.android.tracker.ad;

import net.talveren.android.tracker.device.AdErrorCode;

/**
 * Passes the image load's outcome on to the view's status listener. A loaded frame leaves the
 * view idle in state 3; a failure resets it to 0.
 */
final class AdFrameCallback implements ImageLoadCallback {
    final AdView view;

    AdFrameCallback(final AdView view) {
        this.view = view;
    }

    @Override
    public final void onError(final AdErrorCode error) {
        AdView.state = 0;
        if (view.statusListener != null) {
            view.statusListener.onError(error);
        }
    }

    @Override
    public final void onLoaded(final AdView loaded) {
        AdView.state = 3;
        if (view.statusListener != null) {
            view.statusListener.onLoaded(loaded);
        }
    }
}
