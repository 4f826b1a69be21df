/*
 * Base view that fetches an ad, then its frame image, in two asynchronous stages tracked by a
 * state number shared by every instance. loadAd starts LoadAdTask, whose AdViewCallback calls
 * loadFrame on success. loadFrame selects the loaded campaign and starts ImageLoadTask. State 1
 * means the ad request is running and 2 the frame load; isBusy treats 0 and 3 as idle.
 */
package net.talveren.android.tracker.ad;

import android.content.Context;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import net.talveren.android.tracker.device.RequestHeaders;

public abstract class AdView extends AdLayout {
    /**
     * Static, so one view's load or cancel changes isBusy for all AdViews.
     */
    protected static int state;

    protected LoadAdTask loadTask = null;
    protected ImageLoadTask frameTask = null;

    protected ImageView imageView; // public implementation of AdView is
                                   // just a container of imageView

    public AdView(Context context) {
        super(context);
        this.imageView = new ImageView(context);

        // The ad size is in dp and scaled by density, e.g. a width of 320 at density 2.0 gives 640
        // px.
        float c = context.getResources().getDisplayMetrics().density;
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) (getAdWidth() * c),
                (int) (getAdHeight() * c));

        this.imageView.setLayoutParams(params);
        this.addView(this.imageView);
        state = 0;
    }

    public static boolean isBusy() {
        return 3 != state && state != 0;
    }

    public final ImageView getImageView() {
        return imageView;
    }

    public final void loadAd(final RequestHeaders request) {
        // Cancels any earlier request and frame load first; cancelLoads sets state to 0 just
        // before it becomes 1.
        cancelLoads();

        state = 1;
        loadTask = new LoadAdTask(getContext(), new AdViewCallback(this));
        loadTask.execute(new RequestHeaders[] {request});
    }

    protected final void loadFrame(final AdCampaign result) {
        if (frameTask != null) {
            frameTask.cancel(true);
        }
        state = 2;

        int campaignId = result.getLoadedCampaignId();
        // Selecting the id read from the loaded JSON makes the image task's per-id lookups match.
        result.selectCampaign(campaignId);
        frameTask = new ImageLoadTask(this, new AdFrameCallback(this));
        frameTask.execute(new AdCampaign[] {result});
    }

    public final boolean isFrameReady() {
        // False until a frame task exists and reports LOADED.
        return frameTask == null ? false : ImageLoadTask.LOADED == frameTask.getLoadState();
    }

    public final void cancelLoads() {
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        if (frameTask != null) {
            frameTask.cancel(true);
        }
        state = 0;
    }

}
