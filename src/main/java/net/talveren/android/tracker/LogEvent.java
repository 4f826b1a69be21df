/*
 * Holds one stored event, with its id, timestamp, type and JSON payload, and renders it with
 * toJson as a copy of the payload plus those three fields.
 */
package net.talveren.android.tracker;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

final class LogEvent {

    LogEvent() {
        this(new HashMap<String, String>());
    }

    LogEvent(long timestamp, String type, String json, int id) {
        this.timestamp = timestamp;
        this.type = type;
        // Null or malformed JSON leaves data null; the parse error is only logged.
        this.data = parseJson(json);
        this.id = id;
    }

    private LogEvent(Map<String, String> data) {
        // The no-argument form wraps an empty map, with id -1, timestamp 0 and a null type.
        this.timestamp = 0;
        this.type = null;
        this.data = new JSONObject(data);
        this.id = -1;
    }

    private static JSONObject parseJson(String json) {
        if (json == null) {
            return null;
        } else {
            JSONObject obj = null;
            try {
                obj = new JSONObject(json);
            } catch (JSONException e) {
                Log.e("TrackerLog", e.getMessage());
            }
            return obj;
        }
    }

    final JSONObject data;
    final int id;
    final long timestamp;
    final String type;

    public final JSONObject toJson() {
        try {
            // Copies through the string form so the puts below leave data unchanged; payload keys
            // named id, timestamp or type are overwritten, e.g. {"name":"x"} with id 3 gives
            // {"name":"x","id":3,...}.
            JSONObject result = (data == null) ? new JSONObject() : new JSONObject(data.toString());
            result.put("id", id);
            result.put("timestamp", timestamp);
            result.put("type", type);
            return result;
        } catch (JSONException e) {
            Log.e("TrackerLog", e.getMessage());
            // Callers receive null when building the JSON fails.
            return null;
        }
    }
}
