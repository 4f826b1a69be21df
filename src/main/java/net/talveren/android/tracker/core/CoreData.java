/*
 * Process-wide string map. initialize swaps in the caller's own map without copying it, so later
 * put calls write into that map and getParams returns it.
 */
package net.talveren.android.tracker.core;

import android.content.Context;

import net.talveren.android.tracker.device.DeviceInfo;

import java.util.HashMap;
import java.util.Map;

public class CoreData
{
	private final static String TAG = CoreData.class.getSimpleName();
	private static Map params = new HashMap();

	private CoreData()
	{
	}

	public static String get(String key)
	{
		try
		{
			// Any exception during the lookup or the conversion falls through and yields "".
			return DeviceInfo.safeToString(params.get(key));
		}
		catch (Exception e)
		{
		}
		return "";
	}

	public static Map getParams()
	{
		return params;
	}

	public static Map put(String key, String value)
	{
		params.put(key, value);
		return params;
	}

	public static void initialize(Context context, Map params)
	{
		if (context == null)
			throw new IllegalArgumentException("Null context when initialize CoreData");
		if (params == null)
			throw new IllegalArgumentException("Null Params when initialize CoreData");

		CoreData.params = params;
	}
}
