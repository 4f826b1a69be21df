/*
 * Keeps a reference to its InterstitialView and declares no behaviour.
 */
package net.talveren.android.tracker.ad;

final class DismissHandlerImpl implements DismissHandler
{
	final InterstitialView owner;

	DismissHandlerImpl(InterstitialView owner)
	{
		this.owner = owner;
	}
}
