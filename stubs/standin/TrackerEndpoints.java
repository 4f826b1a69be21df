/*
 * Stand-in for the analytics server's track endpoint (/v1.0/track). Each batch is kept by
 * StandInServer (read it with StandInServer.received("/v1.0/track")); the reply is
 * {"result":"OK"} signed the way the client checks it: Base64 of SHA-256 over "tracker", the
 * consumer key the batch's meta names, and the reply body. A batch without that key gets 400.
 */
package standin;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

public final class TrackerEndpoints {

    private static final AtomicInteger wronglySigned = new AtomicInteger();

    static void register() {
        StandInServer.on("/v1.0/track", request -> {
            String key;
            try {
                key = new JSONObject(request.body).getJSONObject("meta")
                        .getJSONObject("consumer").getString("consumer_key");
            } catch (JSONException e) {
                return StandInServer.Reply.json(400, "{\"result\":\"NG\"}");
            }
            String body = "{\"result\":\"OK\"}";
            String signed = wronglySigned.getAndUpdate(n -> Math.max(n - 1, 0)) > 0 ? body + " " : body;
            return StandInServer.Reply.json(200, body).header("X-GREE-Tracker-Signature", sign(key, signed));
        });
    }

    /** The next {@code replies} replies carry a signature that does not match their body. */
    public static void signWronglyNext(int replies) {
        wronglySigned.set(replies);
    }

    private static String sign(String key, String body) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(("tracker" + key + body).getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(digest);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
