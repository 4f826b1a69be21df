/*
 * Runnable that creates a WebView for the core's context and stores its default user agent string
 * in the core.
 */
package net.talveren.android.tracker.core;

import android.webkit.WebView;

final class UserAgentLoader
	implements Runnable
{
	final TrackerCore core;

	UserAgentLoader(TrackerCore paramTrackerCore)
	{
		core = paramTrackerCore;
	}

	@Override
	public final void run()
	{
		core.userAgent = new WebView(core.getContext()).getSettings().getUserAgentString();
	}
}
