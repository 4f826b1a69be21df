/*
 * Keeps a reference to its InterstitialView and declares no behaviour.
 */
package net.talveren.android.tracker.ad;

final class ShowHandlerImpl implements ShowHandler
{
	final InterstitialView owner;

	ShowHandlerImpl(InterstitialView owner)
	{
		this.owner = owner;
	}
}
