/*
 * One listener serves both scale animations of an InterstitialView and tells them apart by
 * identity. When either ends, it posts ShowRunnable or HideRunnable through a Handler on the
 * current thread's looper, so the follow-up runs after this callback returns.
 */
package net.talveren.android.tracker.ad;

import android.os.Build;
import android.os.Handler;
import android.view.animation.Animation;

final class InterstitialAnimationListener implements Animation.AnimationListener
{
	final InterstitialView owner;

	InterstitialAnimationListener(InterstitialView owner)
	{
		this.owner = owner;
	}

	@Override
	public final void onAnimationEnd(Animation animation)
	{
		if (animation == owner.showAnimation) {
			if (Build.VERSION.SDK_INT >= 16) {
				owner.setBackground(InterstitialView.createBackground(0));
			} else {
				// Before API 16 the backdrop gets a nonzero alpha; from 16 on it stays
				// transparent.
				owner.setBackgroundDrawable(InterstitialView.createBackground(0x4c));
			}
			Handler h = new Handler();
			h.post(new ShowRunnable(this));
		}
		else if (animation == owner.hideAnimation) {
			Handler h = new Handler();
			h.post(new HideRunnable(this));
		}
	}

	@Override
	public final void onAnimationRepeat(Animation animation)
	{
	}

	@Override
	public final void onAnimationStart(Animation animation)
	{
	}
}
