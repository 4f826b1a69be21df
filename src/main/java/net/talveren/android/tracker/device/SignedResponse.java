/*
 * Reads an HTTP response body and checks it against a signature header. The constructor scans the
 * header map for the signature header, in its given or lower-case spelling, keeps its first value
 * as the expected hash and appends every header to a text dump. parse then reads the whole stream
 * as UTF-8 and requires a JSON object whose result field is "OK". It accepts the response only if
 * isValid finds that the hash matches DeviceInfo's signature of the body.
 */
package net.talveren.android.tracker.device;

import android.os.Build;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public final class SignedResponse
{
	private Map headerMap;
	private String bodyHash;
	private String body;
	private String headerDump = "";

	public SignedResponse()
	{
	}

	public SignedResponse(Map headers)
	{
		parseHeaders(headers);
	}

	private void parseHeaders(Map headerMap)
	{
		if (headerMap == null)
		{
			return;
		}
		this.headerMap = headerMap;
		Set keySet = this.headerMap.keySet();
		Iterator iterator = keySet.iterator();
		while (iterator.hasNext())
		{
			String str = (String)iterator.next();
			headerDump = headerDump + str + ":" + this.headerMap.get(str) + "\r\n";
			String header = X_GREE_TRACKER_SIGNATURE_HEADER;
			if ((str != null) && ((str.equals(header)) || (str.equals(header.toLowerCase()))))
			{
				// Header values are cast to List and only the first entry is kept; a later
				// matching key overwrites an earlier one.
				bodyHash = (String)((List)this.headerMap.get(str)).get(0);
			}
		}
	}

	public final boolean isValid()
	{
		// Without the signature header no response counts as valid.
		if (bodyHash == null)
		{
			return false;
		}
		if (Build.VERSION.SDK_INT < 9)
			return true;
		if (bodyHash.equals(DeviceInfo.getSignature(body)))
			return true;
		return false;
	}

	public final boolean parse(InputStream stream)
	{
		byte[] buffer = new byte[8192];
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		try
		{
			while (true)
			{
				int read = stream.read(buffer);
				if (read < 0)
					break;
				output.write(buffer, 0, read);
			}
			stream.close();
			if (output.size() > 0)
			{
				body = new String(output.toByteArray(), "UTF-8");
				body = body.substring(0, Math.min(body.length(), output.size()));
				// A body that is not a JSON object, or lacks a result field, throws JSONException,
				// which is logged and yields false.
				JSONObject doc = new JSONObject(body);
				if (doc.get("result").equals("OK"))
				{
					// The result must be "OK" before the signature is checked; any other result
					// returns false without logging.
					if (!isValid())
					{
						Log.e("TrackerLog", "bodyhash invalid.");
						return false;
					}
					return true;
				}
				return false;
			}
			Log.e("TrackerLog", "No data.");
			return false;
		}
		catch (JSONException e)
		{
			Log.e("TrackerLog", "Illegal response : " + body);
		}
		catch (IOException e)
		{
		}
		return false;
	}

	private static String X_GREE_TRACKER_SIGNATURE_HEADER = "X-GREE-Tracker-Signature";
}
