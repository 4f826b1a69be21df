/*
 * Stand-in for the ad server: "/v1.0/adrequest" answers one interstitial campaign, and "/ads/"
 * serves the ad, button and nine-patch frame images it names from the files in stubs/standin/ads/.
 * The campaign store (meta.cstore) counts the ads served to the client that sends it back.
 */
package standin;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.json.JSONException;
import org.json.JSONObject;

public final class AdEndpoints {

    /** What adrequest answers; only a test picks another than CAMPAIGN. */
    public enum Answer { CAMPAIGN, NOT_200, NOT_OK, NOT_JSON, NO_CAMPAIGN, EMPTY }

    public static volatile Answer answer = Answer.CAMPAIGN;

    private static final String IMAGES = "http://api-st-sb.acme.example/ads/";
    private static final File FILES = new File("stubs/standin/ads");

    static void register() {
        StandInServer.on("/v1.0/adrequest", AdEndpoints::adRequest);
        StandInServer.on("/ads/", AdEndpoints::image);
    }

    private static StandInServer.Reply adRequest(StandInServer.Request request) {
        Answer a = answer;
        if (a == Answer.NOT_200) return StandInServer.Reply.json(503, "{\"result\":\"NG\"}");
        if (a == Answer.NOT_OK) return StandInServer.Reply.json(200, "{\"result\":\"NG\",\"message\":\"\u914d\u4fe1\u505c\u6b62\"}");
        if (a == Answer.EMPTY) return StandInServer.Reply.json(200, "");
        if (a == Answer.NOT_JSON) return new StandInServer.Reply(200, "text/html", "<html>busy</html>".getBytes());
        try {
            JSONObject cstore = new JSONObject().put("served", served(request.body) + 1);
            JSONObject reply = new JSONObject().put("result", "OK")
                    .put("meta", new JSONObject().put("cstore", cstore))
                    .put("adarea", new JSONObject().put("insti", new JSONObject().put("id", 3)));
            if (a == Answer.CAMPAIGN) {
                reply.put("campaign", new JSONObject().put("id", 7).put("insti", new JSONObject()
                        .put("portrait", insti(71, "ad_portrait.png"))
                        .put("landscape", insti(72, "ad_landscape.png"))));
            }
            return StandInServer.Reply.json(200, reply.toString());
        } catch (JSONException e) {
            return StandInServer.Reply.json(400, "{\"result\":\"NG\"}");
        }
    }

    /** Ads served before, as the client's campaign store tells (none for an empty store). */
    private static int served(String body) throws JSONException {
        Object cstore = new JSONObject(body).getJSONObject("meta").opt("cstore");
        return cstore instanceof JSONObject ? ((JSONObject) cstore).optInt("served") : 0;
    }

    private static JSONObject insti(int id, String src) throws JSONException {
        return new JSONObject().put("id", id)
                .put("href", IMAGES + "click/7")
                .put("src", IMAGES + src)
                .put("button", IMAGES + "button.png")
                .put("frame", IMAGES + "frame.9.png")
                .put("frameoffset", new JSONObject().put("x", 3).put("y", -2))
                .put("buttonscale", 2);
    }

    private static StandInServer.Reply image(StandInServer.Request request) {
        File file = new File(FILES, request.path.substring("/ads/".length()));
        try {
            if (file.getParentFile().equals(FILES) && file.isFile()) {
                return new StandInServer.Reply(200, "image/png", Files.readAllBytes(file.toPath()));
            }
        } catch (IOException e) {
            // answered as not found
        }
        return StandInServer.Reply.json(404, "{\"error\":\"not found\"}");
    }
}
