package net.talveren.android.tracker;

import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.talveren.android.tracker.device.DeviceInfo;
import net.talveren.android.tracker.device.RequestHeaders;
import net.talveren.android.tracker.device.SignedResponse;

import org.apache.http.HttpHost;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts one batch to the analytics host's track URL and tells target whether the server took it.
 */
final class EventRequester {
    final HttpHost host;
    ResponseHandler target;

    EventRequester(HttpHost host) {
        this.host = host;
    }

    /**
     * The batch counts as delivered only on a 200 reply whose body says OK and whose signature
     * matches that body; anything else, including an I/O error, is reported as not delivered.
     */
    final void send(RequestHeaders request, LogEvent[] events) {
        boolean delivered = false;
        try {
            delivered = post(request, events);
        } catch (IOException e) {
            Log.e("TrackerLog", "IOException : " + e.getMessage());
        } catch (JSONException e) {
            Log.e("TrackerLog", "JSONException : " + e.getMessage());
        }
        target.handleResponse(delivered);
    }

    private boolean post(RequestHeaders request, LogEvent[] events) throws IOException,
            JSONException {
        Map<String, String> headers = request.headersFor("track");

        // The body is the meta RequestHeaders builds plus the events.
        String meta = request.toJson();
        JSONObject json = (meta == null) ? new JSONObject() : new JSONObject(meta);
        JSONArray list = new JSONArray();
        for (LogEvent event : events) {
            list.put(event.toJson());
        }
        json.put("events", list);
        // The signature covers this exact text, which is also the body sent.
        String body = json.toString();

        HttpURLConnection urlConnection = (HttpURLConnection) new URL(headers.get("url"))
                .openConnection();
        urlConnection.setRequestMethod("POST");
        urlConnection.setConnectTimeout(10000);
        urlConnection.setReadTimeout(10000);
        Set<String> keys = headers.keySet();
        for (String key : keys) {
            urlConnection.setRequestProperty(key, headers.get(key));
        }
        urlConnection.setRequestProperty("X-GREE-Tracker-Signature", DeviceInfo.getSignature(body));
        urlConnection.setDoInput(true);
        urlConnection.setDoOutput(true);
        urlConnection.setUseCaches(false);

        OutputStream os = urlConnection.getOutputStream();
        os.write(body.getBytes("UTF-8"));
        os.close();

        if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            Log.e("TrackerLog", "track status : " + urlConnection.getResponseCode());
            return false;
        }

        // Header names are case-insensitive and may arrive in any case; SignedResponse looks for
        // the signature under its own name or the lower-case one, so the names are handed over in
        // lower case.
        Map<String, List<String>> replyHeaders = new HashMap<String, List<String>>();
        for (Map.Entry<String, List<String>> entry : urlConnection.getHeaderFields().entrySet()) {
            String name = entry.getKey();
            replyHeaders.put(name == null ? null : name.toLowerCase(Locale.US), entry.getValue());
        }
        return new SignedResponse(replyHeaders).parse(urlConnection.getInputStream());
    }
}
