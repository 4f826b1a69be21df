package net.talveren.android.tracker.ad;

import android.view.MotionEvent;
import android.view.View;

/**
 * Takes the touches on the overlay outside the ad and its close button; they do nothing.
 */
final class RootTouchListener implements View.OnTouchListener
{
	final ImageLoadTask task;

	RootTouchListener(ImageLoadTask task)
	{
		this.task = task;
	}

	@Override
	public final boolean onTouch(View v, MotionEvent motionEvent)
	{
		return true;
	}
}
