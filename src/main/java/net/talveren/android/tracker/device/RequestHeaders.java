/*
 * Builds per-request HTTP headers and a JSON metadata body for the tracker's API calls. The
 * constructor takes device metadata from DeviceInfo. headersFor fills one reused header map with
 * the endpoint URL and host for a track or adrequest call, plus fixed content headers. For
 * adrequest it also puts the contents of a local cstore.json file into the nested meta object, so
 * a later toJson call includes it.
 */
package net.talveren.android.tracker.device;

import android.util.Log;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.talveren.android.tracker.GreeServiceTracker;
import net.talveren.android.tracker.core.TrackerCore;

import org.json.JSONException;
import org.json.JSONObject;

public final class RequestHeaders
{
	private Map headers;
	private JSONObject meta = new JSONObject();

	public RequestHeaders()
	{
		meta = DeviceInfo.buildMeta();
		headers = new HashMap();
	}

	/**
	 * Joins the file's lines without separators and returns null when the file is absent,
	 * unreadable or not valid JSON.
	 */
	private static JSONObject readCStore()
	{
		try
		{
			FileInputStream input = GreeServiceTracker.getInstance().getContext().openFileInput("cstore.json");
			BufferedReader reader = new BufferedReader(new InputStreamReader(input));
			String json = "";
			while (true)
			{
				String line = reader.readLine();
				if (line == null)
				{
					break;
				}
				json = json + line;
			}
			reader.close();
			input.close();
			return new JSONObject(json);
		}
		catch (FileNotFoundException e)
		{
		}
		catch (IOException e)
		{
		}
		catch (JSONException e)
		{
		}
		return null;
	}

	public final String toJson()
	{
		if (meta == null)
			return null;
		return meta.toString();
	}

	public final Map headersFor(String path)
	{
		// A null path is treated as track; any other unknown path gets only the common headers
		// below.
		if ((path == null) || (path.equals("track")))
		{
			String str = String.valueOf(String.valueOf(ServerEndpoints.getApiUrl()));
			str = str + "v1.0/track";
			headers.put("url", str);
			headers.put("Host", ServerEndpoints.getHost());
		}
		else if (path.equals("adrequest"))
		{
			String str = String.valueOf(String.valueOf(ServerEndpoints.getApiUrl()));
			str = str + "v1.0/adrequest";
			headers.put("url", str);
			headers.put("Host", ServerEndpoints.getHost());
			JSONObject cstore = readCStore();
			JSONObject innerMeta;
			try
			{
				// The metadata must wrap its fields in a nested meta object; without one the call
				// returns null instead of headers.
				innerMeta = meta.getJSONObject("meta");
			}
			catch (JSONException e)
			{
				Log.e("TrackerLog", "Invalid meta data.");
				return null;
			}
			if (cstore != null)
			{
				try
				{
					innerMeta.put("cstore", cstore.getJSONObject("cstore"));
					meta.put("meta", innerMeta);
				}
				catch (JSONException e)
				{
					Log.e("TrackerLog", "illegal json data.");
				}
			}
			else
			{
				// Without a readable file, cstore is set to an empty string so the key is still
				// present in the body.
				try
				{
					innerMeta.put("cstore", "");
					meta.put("meta", innerMeta);
				}
				catch (JSONException e)
				{
					Log.e("TrackerLog", "Null cstore cannot be put");
				}
			}
		}
		// Added on every path, overwriting the values a previous call left in the same map.
		headers.put("Content-Type", "application/json; charset=utf-8");
		headers.put("Accept", "*/*");
		// getInstance throws if the core is not initialized; the value is null until the user
		// agent loader has run.
		headers.put("User-Agent", TrackerCore.getInstance().getUserAgent());
		headers.put("Accept-Language", Locale.getDefault().getLanguage());
		return headers;
	}
}
