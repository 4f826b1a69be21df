package standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in endpoints (see StandInServer) of the platform's REST API: push-token registration and
 * task events. A POST body that is not a JSON object gets 400.
 */
final class PlatformEndpoints {

    private static final String OK = "{\"status\":0}";

    /** The registered push token ({"token", "platform"}) per user, keyed by the user the path names ("@me"). */
    private static final Map<String, JSONObject> pushTokens = new HashMap<>();
    /** Every task event received, oldest first. */
    private static final JSONArray taskEvents = new JSONArray();

    static void register() {
        // POST registers the user's token, DELETE removes it, GET answers it.
        StandInServer.on("/api/rest/pushtoken", request -> {
            String user = request.path.replaceFirst("^/api/rest/pushtoken/?([^/]*).*$", "$1");
            synchronized (pushTokens) {
                if (request.method.equals("GET")) {
                    return StandInServer.Reply.json(200, "{\"status\":0,\"entry\":" + pushTokens.get(user) + "}");
                }
                if (request.method.equals("DELETE")) {
                    pushTokens.remove(user);
                    return StandInServer.Reply.json(200, OK);
                }
                JSONObject body = parse(request.body);
                if (body == null) return notJson();
                pushTokens.put(user, body);
            }
            return StandInServer.Reply.json(200, OK);
        });
        // POST keeps the event, GET answers every event kept.
        StandInServer.on("/api/rest/taskevent", request -> {
            synchronized (taskEvents) {
                if (request.method.equals("GET")) {
                    return StandInServer.Reply.json(200, "{\"status\":0,\"entry\":" + taskEvents + "}");
                }
                JSONObject body = parse(request.body);
                if (body == null) return notJson();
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
