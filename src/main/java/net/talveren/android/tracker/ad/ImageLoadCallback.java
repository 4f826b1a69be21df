package net.talveren.android.tracker.ad;

import net.talveren.android.tracker.device.AdErrorCode;

/**
 * Outcome of loading an ad's images (ImageLoadTask).
 */
public interface ImageLoadCallback
{
	void onError(AdErrorCode error);

	void onLoaded(AdView view);
}
