/*
 * Checks JsonClient's request contract against the local StandInServer: synchronous calls reach
 * their callback before returning, while asynchronous ones arrive later on the main looper. It
 * also checks that HTTP errors and connection failures go to onFailure, and that OAuth requests
 * carry a valid HMAC-SHA1 Authorization header. Each test drives real HTTP calls and reads back
 * what the server recorded through StandInServer.received. setUp must run first so that the server
 * is up and TrackerCore holds the platform configuration.
 */
package net.talveren.asdk.core.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import jp.talveren.android.pf.greeapp112.R;
import net.talveren.android.tracker.core.TrackerCore;
import net.talveren.asdk.core.util.Url;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

/** The rules every platform request rests on: when and where the outcome arrives, and signing. */
@RunWith(RobolectricTestRunner.class)
public class JsonClientTest {

    /**
     * Captures one callback outcome; success stays null until a callback runs, which is how the
     * tests tell "not yet delivered" from either result.
     */
    private static class Outcome implements OnResponseCallback<String> {
        volatile Boolean success;
        int status;
        String body;
        Thread thread;

        public void onSuccess(int statusCode, Map<String, List<String>> headers, String response) {
            record(true, statusCode, response);
        }

        public void onFailure(int statusCode, Map<String, List<String>> headers, String response) {
            record(false, statusCode, response);
        }

        private void record(boolean ok, int statusCode, String response) {
            status = statusCode;
            body = response;
            thread = Thread.currentThread();
            // Written last because success is volatile: once a polling thread sees it non-null,
            // the earlier writes to status, body and thread are visible too.
            success = ok;
        }
    }

    @Before
    public void setUp() throws Exception {
        // The server and TrackerCore are set up before every test, so each request below is built
        // from the configuration read from the XML resource.
        StandInServer.start();
        Context context = RuntimeEnvironment.getApplication();
        TreeMap<String, String> config = new TreeMap<String, String>();
        TrackerCore.readConfigXml(context, config, R.xml.gree_platform_configuration);
        TrackerCore.initialize(context, config);
    }

    @Test
    public void syncDeliversBeforeReturningAndAsyncDeliversOnTheMainLooper() throws Exception {
        String url = Url.getSecureApiEndpointWithAction("/taskevent/@me/@self/@app");
        Outcome sync = new Outcome();
        // With the last-but-one argument true the call is synchronous, so the outcome must already
        // be recorded when http returns.
        new JsonClient().http(url, 1, "{\"type\":0}", true, sync);
        assertEquals(Boolean.TRUE, sync.success);
        assertEquals(0, new JSONObject(sync.body).getInt("status"));

        Outcome async = new Outcome();
        new JsonClient().http(Url.getSecureApiEndpointWithAction("/productlist/@app"), 0, null, false, async);
        // Still null right after the call, which proves the asynchronous path does not deliver on
        // the calling thread.
        assertNull(async.success);
        // Polls for about five seconds (500 × 10 ms), idling the main looper each time so that a
        // posted callback can run.
        for (int i = 0; i < 500 && async.success == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(Boolean.TRUE, async.success);
        assertEquals(Looper.getMainLooper().getThread(), async.thread);
        List<StandInServer.Request> sent = StandInServer.received("/api/rest/productlist");
        // A method code of 0 with a null body must go out as GET.
        assertEquals("GET", sent.get(sent.size() - 1).method);
    }

    @Test
    public void anErrorStatusOrNoConnectionGoesToOnFailure() {
        Outcome rejected = new Outcome();
        new JsonClient().http(Url.getSecureApiEndpointWithAction("/taskevent/@me/@self/@app"), 1,
                "not json", true, rejected);
        assertEquals(Boolean.FALSE, rejected.success);
        // A body the server rejects reaches onFailure with the server's status instead of being
        // treated as success.
        assertEquals(400, rejected.status);

        Outcome unreachable = new Outcome();
        new JsonClient().http("http://api-sb.acme.example:9/api/rest/taskevent", 0, null, true, unreachable);
        assertEquals(Boolean.FALSE, unreachable.success);
        // With no HTTP response at all, onFailure reports status 0.
        assertEquals(0, unreachable.status);
    }

    @Test
    public void oauthSendsTheNamedMethodSignedWithTheConsumerSecret() throws Exception {
        String url = Url.getSecureApiEndpointWithAction("/transactionlock/@me/@self/@app/");
        Outcome outcome = new Outcome();
        new JsonClient().oauth(url + "?platform=android", "delete", null, true, outcome);
        assertEquals(Boolean.TRUE, outcome.success);

        List<StandInServer.Request> sent = StandInServer.received("/api/rest/transactionlock");
        StandInServer.Request request = sent.get(sent.size() - 1);
        assertEquals("DELETE", request.method);
        String auth = request.header("Authorization");
        assertTrue(auth, auth.startsWith("OAuth "));
        TreeMap<String, String> params = new TreeMap<String, String>();
        // Pulls each key="value" pair from the header and percent-decodes the value, so the
        // parameters can be re-signed.
        Matcher m = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(auth);
        while (m.find()) {
            params.put(m.group(1), URLDecoder.decode(m.group(2), "UTF-8"));
        }
        assertEquals("d7e1c0a4b3f2", params.get("oauth_consumer_key"));
        assertEquals("HMAC-SHA1", params.get("oauth_signature_method"));
        // The signature is taken out because the base string excludes it, and the query parameter
        // is added because OAuth signs query parameters along with the oauth_ ones.
        String signature = params.remove("oauth_signature");
        params.put("platform", "android");
        StringBuilder normalized = new StringBuilder();
        // The TreeMap keeps the keys sorted, which gives the parameter order the signature base
        // string requires.
        for (Map.Entry<String, String> e : params.entrySet()) {
            normalized.append(normalized.length() == 0 ? "" : "&").append(e.getKey()).append('=').append(e.getValue());
        }
        // Base string: method, the URL without its query, then the joined parameters, each encoded
        // and separated by '&'.
        String base = "DELETE&" + URLEncoder.encode(url, "UTF-8") + "&" + URLEncoder.encode(normalized.toString(), "UTF-8");
        Mac mac = Mac.getInstance("HmacSHA1");
        // The key is the consumer secret followed by a single '&', the OAuth form used when there
        // is no token secret.
        mac.init(new SecretKeySpec("5b9e2f7c1a6d4e8f&".getBytes("UTF-8"), "HmacSHA1"));
        assertEquals(Base64.getEncoder().encodeToString(mac.doFinal(base.getBytes("UTF-8"))), signature);
    }
}
