/*
 * Runs after the hide animation ends, calling dismiss on the listener's owning InterstitialView.
 */
package net.talveren.android.tracker.ad;

final class HideRunnable implements Runnable
{
	final InterstitialAnimationListener listener;

	HideRunnable(InterstitialAnimationListener listener)
	{
		this.listener = listener;
	}

	@Override
	public final void run()
	{
		listener.owner.dismiss();
	}
}
