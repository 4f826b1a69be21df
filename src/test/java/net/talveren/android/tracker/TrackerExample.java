package net.talveren.android.tracker;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Collections;

import net.talveren.android.tracker.ad.InterstitialView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import standin.StandInServer;

/**
 * The tracker library's example (README): with the stand-in server running, starts a session
 * from an activity, logs events, shows an interstitial ad (target/interstitial.png), stops the
 * session and prints the batches the analytics server received. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TrackerExample {
    private final GreeServiceTracker tracker = GreeServiceTracker.getInstance();

    @Test
    public void run() throws Exception {
        // The phone's part: the servers.
        StandInServer.start();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        // A session sends its app_start at once.
        tracker.startNewSession(activity, "example-key");
        waitForSend();

        // Custom events and profile updates wait for the timer; logins, clicks, impressions and
        // payments go out at once and take the waiting events along.
        tracker.logEvent("tutorial_done", Collections.singletonMap("step", "5"));
        tracker.setUserProfile("1990", "04", "01", 2);
        tracker.setUserId("player-1");
        tracker.logPayment("{\"productId\":\"coins_100\",\"orderId\":\"GPA.1\",\"purchaseState\":0}",
                "{\"title\":\"100 coins\",\"price\":\"\u00a5120\"}");
        waitForSend();

        // forceSend sends what waits without the timer.
        tracker.logEvent("stage_clear", Collections.singletonMap("stage", "3"));
        tracker.forceSend(false);
        waitForSend();

        // The interstitial: an ad over the activity (INTERNET and ACCESS_NETWORK_STATE are
        // granted at install on a phone); the screen beneath and the overlay go to a PNG.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_NETWORK_STATE);
        tracker.startInterstitial(activity);
        for (int i = 0; i < 200 && !InterstitialView.isShowing(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        View decor = activity.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(screen));
        tracker.getInterstitial().getRootView().draw(new Canvas(screen));
        try (FileOutputStream out = new FileOutputStream("target/interstitial.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Interstitial shown: " + InterstitialView.isShowing() + " (target/interstitial.png)");
        tracker.stopInterstitial();

        // Stopping stores the session event (start and end time); the next session sends it.
        tracker.stopSession();
        tracker.startNewSession(activity, "example-key", false);
        waitForSend();
        tracker.stopSession();

        int n = 0;
        for (StandInServer.Request request : StandInServer.received("/v1.0/track")) {
            JSONObject batch = new JSONObject(request.body);
            JSONArray events = batch.getJSONArray("events");
            System.out.println("Batch " + ++n + " to " + request.host + request.path + " (consumer key "
                    + batch.getJSONObject("meta").getJSONObject("consumer").getString("consumer_key")
                    + ", signature " + request.header("X-GREE-Tracker-Signature") + "):");
            for (int i = 0; i < events.length(); i++) {
                System.out.println("  " + events.getJSONObject(i));
            }
        }
    }

    /** Runs the main looper until the stored events have been delivered. */
    private void waitForSend() throws InterruptedException {
        for (int i = 0; i < 200 && !tracker.mPersistEventStore.isEmpty(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
