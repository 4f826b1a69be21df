package net.talveren.android.tracker.core;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;

/**
 * Device identifiers read through the core's context.
 */
public final class DeviceIds
{
	public static String getAndroidId()
	{
		Context context = TrackerCore.getInstance().getContext();
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	/**
	 * The Wi-Fi MAC address, or null when there is no Wi-Fi service or connection info.
	 */
	public static String getMacAddress()
	{
		Context context = TrackerCore.getInstance().getContext().getApplicationContext();
		WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		if (wifiManager == null)
			return null;
		WifiInfo info = wifiManager.getConnectionInfo();
		if (info == null)
			return null;
		return info.getMacAddress();
	}
}
