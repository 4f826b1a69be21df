/*
 * Each click on the view it is set on calls hide on the owning InterstitialView.
 */
package net.talveren.android.tracker.ad;

import android.view.View;

/**
 * The close button: hides the overlay.
 */
final class ImageClickListener implements View.OnClickListener
{
	final InterstitialView owner;

	ImageClickListener(InterstitialView owner)
	{
		this.owner = owner;
	}

	@Override
	public final void onClick(View v)
	{
		owner.hide();
	}
}
