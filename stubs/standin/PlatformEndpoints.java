/*
 * Stand-in for the platform's REST API of push-token registration and task events (see
 * StandInServer).
 */
package standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps each push token (per user) and each task event POSTed; a body that is not a JSON object
 * gets 400.
 */
final class PlatformEndpoints {

    private static final String OK = "{\"status\":0}";

    /** The registered push token ({"token", "platform"}) per user, keyed by the user the path names ("@me"). */
    private static final Map<String, JSONObject> pushTokens = new HashMap<>();
    /** Every task event received, oldest first. */
    private static final JSONArray taskEvents = new JSONArray();

    static void register() {
        // POST registers the user's token.
        StandInServer.on("/api/rest/pushtoken", request -> {
            String user = request.path.replaceFirst("^/api/rest/pushtoken/?([^/]*).*$", "$1");
            JSONObject body = parse(request.body);
            if (body == null) return notJson();
            synchronized (pushTokens) {
                pushTokens.put(user, body);
            }
            return StandInServer.Reply.json(200, OK);
        });
        // POST keeps the event.
        StandInServer.on("/api/rest/taskevent", request -> {
            JSONObject body = parse(request.body);
            if (body == null) return notJson();
            synchronized (taskEvents) {
                taskEvents.put(body);
            }
            return StandInServer.Reply.json(200, OK);
        });
    }

    private static JSONObject parse(String body) {
        try {
            return new JSONObject(body);
        } catch (JSONException e) {
            return null;
        }
    }

    private static StandInServer.Reply notJson() {
        return StandInServer.Reply.json(400, "{\"status\":-1,\"error\":\"body is not JSON\"}");
    }
}
