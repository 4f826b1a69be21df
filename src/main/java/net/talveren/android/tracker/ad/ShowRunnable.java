package net.talveren.android.tracker.ad;

/**
 * Logs the impression once the show animation has finished.
 */
final class ShowRunnable implements Runnable
{
	final InterstitialAnimationListener listener;

	ShowRunnable(InterstitialAnimationListener listener)
	{
		this.listener = listener;
	}

	@Override
	public final void run()
	{
		listener.owner.frameTask.recordImpression();
	}
}
