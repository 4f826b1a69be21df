package net.talveren.android.tracker.ad;

import android.content.Context;
import android.widget.RelativeLayout;

import net.talveren.android.tracker.device.RequestHeaders;

/**
 * Base layout of every ad view. The ad size it reports is the subclass's scaled size, and
 * setting the request headers starts loading an ad.
 */
public abstract class AdLayout extends RelativeLayout {
    /**
     * Told when the ad fails or its frame is loaded.
     */
    protected ImageLoadCallback statusListener = null;

    public AdLayout(Context context) {
        super(context);
    }

    protected int getAdWidth() {
        return getScaledWidth();
    }

    protected int getAdHeight() {
        return getScaledHeight();
    }

    protected abstract int getScaledWidth();

    protected abstract int getScaledHeight();

    public abstract void loadAd(RequestHeaders request);

    public final void setListener(ImageLoadCallback listener) {
        this.statusListener = listener;
    }

    public final void setHeaders(RequestHeaders request) {
        loadAd(request);
    }
}
