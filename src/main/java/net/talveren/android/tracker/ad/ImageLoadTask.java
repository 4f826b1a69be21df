/*
 * Loads one ad campaign off the UI thread and attaches it to an AdView. doInBackground reuses or
 * fetches the cached button image, builds the frame nine-patch with bundled fallbacks and
 * downloads the ad bitmap. onPostExecute writes their sizes into InterstitialView's static layout
 * values, sets the image, frame and touch listeners, and reports to the callback. adData,
 * buttonImage and frameDrawable are filled on the worker thread and read later on the UI thread.
 * The static clicked flag is shared with ImageTouchListener, which ignores further clicks once one
 * is logged until the flag is cleared.
 */
package net.talveren.android.tracker.ad;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.NinePatch;
import android.graphics.drawable.NinePatchDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.widget.ImageView;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import net.talveren.android.tracker.GreeServiceTracker;
import net.talveren.android.tracker.device.AdErrorCode;
import net.talveren.android.tracker.device.DeviceInfo;
import net.talveren.android.tracker.device.NinePatchLoader;

public final class ImageLoadTask extends AsyncTask
{
	private ImageLoadCallback callback;
	AdView adView;
	AdCampaign adData;
	/**
	 * Static, so it spans all tasks; ImageTouchListener sets it when an in-bounds tap is logged,
	 * and each successful load clears it.
	 */
	static boolean clicked = false;
	private Bitmap bitmap;
	private Bitmap buttonImage = null;
	NinePatchDrawable frameDrawable = null;
	/**
	 * Goes from NONE to LOADING when the download starts, to LOADED only at the end of a
	 * successful onPostExecute, and back to NONE on cancel; error results leave it at LOADING.
	 */
	private int status = NONE;
	public static final int NONE = 0;
	public static final int LOADING = 1;
	public static final int LOADED = 2;

	public final int getLoadState() {
		return status;
	}

	public ImageLoadTask(AdView view, ImageLoadCallback callback)
	{
		this.adView = view;
		this.callback = callback;
	}

	public final void recordImpression() {
		GreeServiceTracker.getInstance().logImpression(adData.getCampaignId(), adData.getInstiId(), adData.getSelectedInstiId());
	}
	
	/**
	 * Uses only the first campaign. Button and frame failures fall back to bundled drawables. A
	 * campaign id of -1, a bundled frame that is missing or has no nine-patch chunk, or a missing
	 * or failed ad image returns null, which onPostExecute reports as UNKNOWN.
	 */
	private Bitmap downloadAd(AdCampaign... params) {
		status = ImageLoadTask.LOADING;
		try {
			adData = params[0];
			int frameId = adData.getCampaignId();
			if (frameId == -1) return null;

			Context context = GreeServiceTracker.getInstance().getActivity();
			
			try {
				String buttonUrl = adData.getButtonUrl(frameId);
				if (buttonUrl == null) {
					Log.e("TrackerLog", "URL is null.");
					buttonImage = null;
				} else {
					// The button is downloaded only when the cache check reports it stale;
					// otherwise the file saved by an earlier load is decoded again below.
					if (DeviceInfo.isButtonCacheStale(buttonUrl, context)) {
						URL imgUrl = new URL(buttonUrl);
						HttpURLConnection con = (HttpURLConnection) imgUrl.openConnection();
						con.setConnectTimeout(5000);
						con.setReadTimeout(5000);
						con.setInstanceFollowRedirects(true);
						InputStream is = con.getInputStream();

						FileOutputStream fos;
						fos = new FileOutputStream(context.getFilesDir().toString() + "/btn_cache.png", false);
						byte[] data = new byte[4096];
						int len;
						while ((len = is.read(data)) != -1) {
							fos.write(data, 0, len);
						}
						fos.close();
						// Recorded only after the file is fully written and closed; an IOException
						// during the copy skips it.
						DeviceInfo.setButtonUrl(buttonUrl);
					}
					// decodeFile returns null for a missing or undecodable file, which leaves
					// buttonImage null so onPostExecute skips the button.
					buttonImage = BitmapFactory.decodeFile(context.getFilesDir().toString() + "/btn_cache.png");
				}
				// Set only on this success path; an IOException above skips it, and the previous
				// static offset stays.
				InterstitialView.setOffset(adData.getFrameOffset(frameId));
			} catch (IOException e) {
				int id = context.getResources().getIdentifier("net_talveren_android_tracker_btn", "drawable", context.getPackageName());
				buttonImage = BitmapFactory.decodeResource(context.getResources(), id);
			}

			try {
				String frameUrl = adData.getFrameUrl(frameId);
				frameDrawable = NinePatchLoader.load(frameUrl, context);
			} catch (IOException e) {
				// アプリ同梱の9patchを取得する。
				int id = context.getResources().getIdentifier("net_talveren_android_tracker_frame", "drawable", context.getPackageName());
				Bitmap frameBitmap = BitmapFactory.decodeResource(context.getResources(), id);
				if (frameBitmap == null) return null;
				byte[] chunk = frameBitmap.getNinePatchChunk();
				if (!NinePatch.isNinePatchChunk(chunk)) return null;
				NinePatchChunk nc = NinePatchChunk.parse(chunk);
				frameDrawable = new NinePatchDrawable(context.getResources(), frameBitmap, chunk, nc.padding, null);
			}

			String imgUrl = adData.getSrcUrl(frameId);
			if (imgUrl == null) {
				Log.e("TrackerLog", "URL is null.");
			} else {
				URL img_value = new URL(imgUrl);
				HttpURLConnection mHttpURLConnection = (HttpURLConnection) img_value.openConnection();
				mHttpURLConnection.setConnectTimeout(10000);
				mHttpURLConnection.setReadTimeout(10000);
				mHttpURLConnection.setInstanceFollowRedirects(true);
				InputStream is = mHttpURLConnection.getInputStream();
				return BitmapFactory.decodeStream(is);
			}
		} catch(IOException e) {
			Log.e("TrackerLog", "IOException : " + e.getMessage());
		}
		return null;
	}

	@Override
	protected final void onCancelled()
	{
		// AsyncTask skips onPostExecute after cancellation, so this is where the callback learns
		// of a cancelled load.
		status = NONE;
		if (callback != null) {
			callback.onError(AdErrorCode.CANCELLED);
		}
	}

	@Override
	protected final Object doInBackground(Object ... params)
	{
		// The cast needs the argument array itself to be an AdCampaign[], so callers must pass
		// one; only element 0 is used.
		return downloadAd((AdCampaign[]) params);
	}

	@Override
	protected final void onPostExecute(Object result)
	{
		bitmap = (Bitmap) result;
		if (bitmap == null) {
			if (callback != null) {
				callback.onError(AdErrorCode.UNKNOWN);
			}
		} else {
			InterstitialView interstitial = GreeServiceTracker.getInstance().getInterstitial();
			// The ad bitmap's size becomes the base size that InterstitialView.onLayout scales and
			// centres.
			InterstitialView.setAdHeight(bitmap.getHeight());
			InterstitialView.setAdWidth(bitmap.getWidth());

			ImageView v = adView.getImageView();
			// At this point the sizes above are already stored, but nothing is attached and status
			// stays LOADING.
			if (v == null) {
				if (callback != null) {
					callback.onError(AdErrorCode.UNKNOWN);
				}
				return;
			}
			
			v.setImageBitmap(bitmap);
			
			if (buttonImage != null) {
				interstitial.setImage(buttonImage);
				// The button size sets the box that onLayout places at the framed ad's top-right
				// corner.
				InterstitialView.setDiffHeight(buttonImage.getHeight());
				InterstitialView.setDiffWidth(buttonImage.getWidth());
  		}
			if (frameDrawable != null) {
				// onLayout adds the frame's intrinsic size to the ad size; with no frame, the
				// previous static values remain.
				InterstitialView.setFrameWidth(frameDrawable.getIntrinsicWidth());
				InterstitialView.setFrameHeight(frameDrawable.getIntrinsicHeight());
				if (Build.VERSION.SDK_INT >= 16) {
					v.setBackground(frameDrawable);
				} else {
					v.setBackgroundDrawable(frameDrawable);
				}
  		}
			v.setOnTouchListener(new ImageTouchListener(this));
			v.getRootView().setOnTouchListener(new RootTouchListener(this));
			
			ImageLoadTask.clicked = false;
			// set done.
			status = LOADED;
			if (callback != null) {
				callback.onLoaded(adView);
			}
		}
	}
}
