/*
 * Sends an ad request as a signed JSON POST and turns the reply into an AdCampaign. execute builds
 * the endpoint from ServerEndpoints, and post sets the headers, signature and body and reads the
 * whole response. execute then requires "result" to be "OK" before handing the object to
 * AdCampaign.parseResponse. Each failure becomes an AdException whose code separates network,
 * server-status, rejected-request and unparsable-reply cases.
 */
package net.talveren.android.tracker.ad;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

import net.talveren.android.tracker.device.AdErrorCode;
import net.talveren.android.tracker.device.DeviceInfo;
import net.talveren.android.tracker.device.RequestHeaders;
import net.talveren.android.tracker.device.ServerEndpoints;

import org.apache.http.HttpVersion;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONException;
import org.json.JSONObject;

public final class AdHttpClient {

	public AdHttpClient() {
		HttpParams params = new BasicHttpParams();

		params.setParameter(HttpProtocolParams.PROTOCOL_VERSION,
				HttpVersion.HTTP_1_1);

		HttpConnectionParams.setConnectionTimeout(params, 10000);

	}

	private static String post(String requestUrl,
			RequestHeaders param) throws IOException, AdException {

		URL url = new URL(requestUrl);

		HttpURLConnection urlConnection = null;
		// For HTTPS, keep-alive is turned off through a process-wide system property, which also
		// affects later connections made elsewhere in the app.
		if (requestUrl.startsWith("https")) {
			System.setProperty("http.keepAlive", "false");
			urlConnection = (HttpsURLConnection) url.openConnection();

		} else {
			urlConnection = (HttpURLConnection) url.openConnection();
		}

		urlConnection.setRequestMethod("POST");
		Map<String, String> headers = param.headersFor("adrequest");
		// ヘッダーのセット

		Set<String> keys = headers.keySet();
		for (String key : keys) {
			urlConnection.setRequestProperty(key, headers.get(key));
		}
		// The body is serialized here for signing and again for the write below; the signature
		// only covers what is sent if toJson returns the same text both times.
		String body = param.toJson();
		// --> シグニチャーのセット
		String signature = DeviceInfo.getSignature(body);

		// The header carries DeviceInfo.getSignature: Base64 of SHA-256 over "tracker", the stored
		// consumer key and this body.
		urlConnection.setRequestProperty("X-GREE-Tracker-Signature", signature);

		urlConnection.setDoInput(true);
		urlConnection.setDoOutput(true);
		urlConnection.setUseCaches(false);
		urlConnection.connect();
		/** 書き込み */
		OutputStream os = urlConnection.getOutputStream();
		os.write(param.toJson().getBytes("UTF-8"));
		os.close();

		int httpStatusCode = urlConnection.getResponseCode();

		// Any status other than 200, including other 2xx codes, raises SERVER_ERROR before the
		// body is read.
		if (HttpURLConnection.HTTP_OK == httpStatusCode) {

		} else {
			throw new AdException("", AdErrorCode.SERVER_ERROR);
		}

		InputStream is = urlConnection.getInputStream();

		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		byte[] bytes = new byte[8192];
		int len = 0;
		// Reads until end of stream in 8 KB chunks; an empty body yields null rather than an empty
		// string.
		while ((len = is.read(bytes)) >= 0) {
			buffer.write(bytes, 0, len);
		}
		String output = null;
		if (buffer.size() > 0) {
			output = new String(buffer.toByteArray(), "UTF-8");
		}
		return output;
	}

	public static AdCampaign execute(RequestHeaders request) throws AdException {
		AdCampaign response = new AdCampaign();
		String responseBody = "";
		try {
			String apiRoot = ServerEndpoints.getApiUrl();
			String url = apiRoot + "v1.0/adrequest";
			responseBody = AdHttpClient.post(url, request);
			JSONObject json;
			// A null body becomes "", which JSONObject rejects, so it ends in the outer catch as
			// VERSION_TOO_LOW.
			json = new JSONObject(responseBody == null ? "" : responseBody);
			boolean isOK;
			try {
				// A missing or non-string "result" throws JSONException and maps to
				// VERSION_TOO_LOW; any other value maps to INVALID_REQUEST, and that AdException
				// passes through both catches.
				isOK = json.getString("result").equals("OK");
				if (!isOK) {
					Log.e("TrackerLog", json.toString());
					throw new AdException("status error", AdErrorCode.INVALID_REQUEST);
				} else {
					response.parseResponse(json);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				throw new AdException(e, AdErrorCode.VERSION_TOO_LOW);
			}

		} catch (JSONException e1) {
			Log.e("TrackerLog", "not a json object...: " + responseBody);
			throw new AdException(e1, AdErrorCode.VERSION_TOO_LOW);
		} catch (IOException e1) {
			e1.printStackTrace();
			throw new AdException(e1, AdErrorCode.NETWORK_ERROR);
		}
		return response;
	}
}
