package jp.talveren.android.pf.greeapp112;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import standin.StandInServer;

/** Push notifications (issue 5): token refresh, incoming messages, the start's token and channel. */
@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {

    private static final String PUSH_TOKEN = "/api/rest/pushtoken";

    private MainActivity a;

    @Before
    public void start() throws Exception {
        StandInServer.start();
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @Test
    public void refreshedTokenIsRegisteredWithThePlatform() throws Exception {
        int before = StandInServer.received(PUSH_TOKEN).size();
        Robolectric.setupService(WebViewAppIDService.class).onTokenRefresh();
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
    public void startHandsTheCurrentTokenToTheSdkAndCreatesTheChannel() {
        String kept = RuntimeEnvironment.getApplication().getSharedPreferences("Gree", 0).getString("fcm_token", null);
        assertEquals(FirebaseInstanceId.getInstance().getToken(), kept);
        assertNotNull(((NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannel("gree_push"));
    }
}
