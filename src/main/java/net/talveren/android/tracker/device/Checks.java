/*
 * Two null guards that differ only in what they throw: NullPointerException or
 * IllegalArgumentException, each carrying the given message.
 */
package net.talveren.android.tracker.device;

public final class Checks
{
	public static void requireNotNull(Object obj, String message)
	{
		if (obj == null)
			throw new NullPointerException(message);
	}

	public static void verifyNotNull(Object obj, String message)
	{
		if (obj == null)
			throw new IllegalArgumentException(message);
	}
}
