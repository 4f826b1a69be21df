/*
 * Rejects parameter keys that are null, empty or in a fixed reserved set of credential and
 * device-identifier names.
 */
package net.talveren.android.tracker.core;

import android.text.TextUtils;

import java.util.Arrays;
import java.util.List;

public final class KeyFilter
{
	private static final List reservedKeys = Arrays.asList(new String[]
	{ "consumerKey", "consumerSecret", "token", "tokenSecret", "udid", "macAddress" });

	public static boolean isAllowed(String key)
	{
		boolean flag = TextUtils.isEmpty(key);
		if (flag)
			return false;

		return !reservedKeys.contains(key);
	}

}
