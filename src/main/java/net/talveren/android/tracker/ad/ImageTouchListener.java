/*
 * Logs a click and opens the campaign link when a touch lifts inside the ad image, then starts
 * hiding the interstitial; the shared ImageLoadTask.clicked flag makes later touches do nothing
 * until it is cleared.
 */
package net.talveren.android.tracker.ad;

import android.view.MotionEvent;
import android.view.View;

import net.talveren.android.tracker.GreeServiceTracker;

final class ImageTouchListener implements View.OnTouchListener
{
	final ImageLoadTask task;

	ImageTouchListener(ImageLoadTask task)
	{
		this.task = task;
	}

	@Override
	public final boolean onTouch(View v, MotionEvent motionEvent)
	{
		if (!ImageLoadTask.clicked && motionEvent.getAction() == MotionEvent.ACTION_UP) {
			int width = v.getWidth();
			int height = v.getHeight();
			float relX = motionEvent.getX();
			float relY = motionEvent.getY();

			if ( 0<= relY && relY <=height && 0<=relX && relX <= width) { 
				ImageLoadTask.clicked = true;
				// Scales to 0..65535 across the view, e.g. x 150 in a 300-wide view gives 32767.5,
				// logged as 32767.
				relX = (relX*65535/width);
				relY = (relY*65535/height);
				GreeServiceTracker.getInstance().logClick(task.adData.getCampaignId(), task.adData.getInstiId(), task.adData.getSelectedInstiId(), (int)relX, (int)relY);
				// とりあえず1.0秒待つ.
				try {
					synchronized (this) {
						wait(1000);
					}
				} catch (InterruptedException e) {
					// do nothing
				}
				task.adData.openInstiUrl(v.getContext());
				// dismiss実行
				GreeServiceTracker.getInstance().getInterstitial().hide();
				ImageLoadTask.clicked = true;
			} else {
				ImageLoadTask.clicked = false;
			}
		}
		// Every touch is consumed.
		return true;
	}
}
