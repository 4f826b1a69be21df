/*
 * Checks push notification handling under Robolectric, with StandInServer recording what the app
 * sends to its push token path and the shadow notification manager recording what is posted. Each
 * test either launches MainActivity, whose start registers the current Firebase token, or sets up
 * WebViewAppIDService or WebViewAppMessagingService directly. The token the platform accepted is
 * read back from the app's shared preferences under "fcm_token". Registration finishes off the
 * test thread, so the tests first poll with awaitKept until that stored token matches Firebase's
 * current one, and only then inspect the newest request.
 */
package jp.talveren.android.pf.greeapp112;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.talveren.android.tracker.device.ServerEndpoints;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import standin.StandInServer;

/** Push notifications: token refresh, incoming messages, the start's token and channel. */
@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {

    private static final String PUSH_TOKEN = "/api/rest/pushtoken";

    @Before
    public void start() throws Exception {
        // Started before every test so the registration that each launch starts has a server that
        // answers.
        StandInServer.start();
    }

    private static MainActivity launch() {
        // setup() runs create, start and resume, so the start-up registration begins here, but
        // this returns without waiting for it.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static String kept() {
        // Null until a registration has been stored, so token.equals(kept()) stays false and
        // awaitKept keeps waiting.
        return RuntimeEnvironment.getApplication().getSharedPreferences("Gree", Context.MODE_PRIVATE).getString("fcm_token", null);
    }

    /** Waits until the current token is kept as the one the platform accepted. */
    private static void awaitKept() throws InterruptedException {
        String token = FirebaseInstanceId.getInstance().getToken();
        // At most 100 rounds of 50 ms, about 5 seconds; running out of time does not fail here, so
        // the caller's assertions report it.
        for (int i = 0; i < 100 && !token.equals(kept()); i++) {
            Thread.sleep(50);
            // Runs callbacks that the registration posted to the main thread, such as storing the
            // accepted token.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static String lastToken() throws Exception {
        List<StandInServer.Request> received = StandInServer.received(PUSH_TOKEN);
        // The newest request counts; with none recorded, size() - 1 is -1 and get throws.
        return new JSONObject(received.get(received.size() - 1).body).getString("token");
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @Test
    public void refreshedTokenIsRegisteredWithThePlatform() throws Exception {
        launch();
        // Waiting for the start-up registration first keeps it from arriving late and being taken
        // for the refresh's request.
        awaitKept();
        int before = StandInServer.received(PUSH_TOKEN).size();
        Robolectric.setupService(WebViewAppIDService.class).onTokenRefresh();
        // Polls up to about 5 seconds for the count to grow past the one taken before the refresh.
        for (int i = 0; i < 100 && StandInServer.received(PUSH_TOKEN).size() == before; i++) Thread.sleep(50);

        List<StandInServer.Request> received = StandInServer.received(PUSH_TOKEN);
        StandInServer.Request request = received.get(received.size() - 1);
        assertEquals("POST", request.method);
        assertEquals(PUSH_TOKEN + "/@me/@self/@app", request.path);
        JSONObject body = new JSONObject(request.body);
        assertEquals(FirebaseInstanceId.getInstance().getToken(), body.getString("token"));
        assertEquals("android", body.getString("platform"));
    }

    @Test
    public void dataMessageShowsItsTitleAndTextAndEmptyDataShowsNothing() {
        WebViewAppMessagingService service = Robolectric.setupService(WebViewAppMessagingService.class);
        service.onMessageReceived(new RemoteMessage(Collections.<String, String>emptyMap()));
        // Checked before the data message, so get(0) below can only be the data message's
        // notification.
        assertEquals(0, notifications().size());

        Map<String, String> data = new HashMap<>();
        data.put("title", "Raid event");
        data.put("message", "The raid starts now");
        service.onMessageReceived(new RemoteMessage(data));
        Notification notification = notifications().getAllNotifications().get(0);
        assertEquals("Raid event", shadowOf(notification).getContentTitle());
        assertEquals("The raid starts now", shadowOf(notification).getContentText());
    }

    @Test
    public void startRegistersTheTokenOnceAndCreatesTheChannel() throws Exception {
        MainActivity a = launch();
        awaitKept();
        // The token stored as accepted is the one the server last received.
        assertEquals(kept(), lastToken());
        assertNotNull(((NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannel("gree_push"));

        int sent = StandInServer.received(PUSH_TOKEN).size();
        launch();
        // There is nothing to poll for when no request is expected, so a fixed 500 ms gives a
        // wrongly sent request time to arrive.
        Thread.sleep(500);
        // The token is already stored as accepted, so a second start sends nothing.
        assertEquals(sent, StandInServer.received(PUSH_TOKEN).size());
    }

    @Test
    public void aFailedRegistrationIsSentAgainAtTheNextStart() throws Exception {
        // A process started for the service alone has not read the app's configuration: the
        // refresh goes to the production host, which does not answer here.
        ServerEndpoints.setEnvironment("production", "");
        Robolectric.setupService(WebViewAppIDService.class).onTokenRefresh();
        // Lets the failed request settle and its callbacks run, so the token is not stored as
        // accepted before the launch.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();

        launch();
        awaitKept();
        // The launch finds the stored token differs from the current one and registers it again.
        assertEquals(FirebaseInstanceId.getInstance().getToken(), lastToken());
    }
}
