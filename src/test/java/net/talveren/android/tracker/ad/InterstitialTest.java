/*
 * Drives GreeServiceTracker's interstitial flow under Robolectric against StandInServer. setUp
 * starts the server and a session. Each test then starts an interstitial, runs the main looper
 * until the overlay shows, and checks the ad request, the cached files, the layout, the tracked
 * events or the error code the listener receives. Event checks read every batch StandInServer
 * received on the track path, so each test takes a count before acting and compares against it
 * afterwards. tearDown puts back the normal campaign answer and stops the session, so the next
 * test starts with no overlay. AdCampaign and NinePatchChunk are also tested directly, without the
 * server.
 */
package net.talveren.android.tracker.ad;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import net.talveren.android.tracker.GreeServiceTracker;
import net.talveren.android.tracker.core.TrackerCore;
import net.talveren.android.tracker.device.AdErrorCode;
import net.talveren.android.tracker.device.DeviceInfo;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBitmapFactory;

import standin.AdEndpoints;
import standin.StandInServer;

/** The interstitial jobs of GreeServiceTracker against the stand-in ad server. */
@RunWith(RobolectricTestRunner.class)
public class InterstitialTest {
    /**
     * The tracker is a process-wide singleton shared by every test, which is why tearDown has to
     * stop its session.
     */
    private final GreeServiceTracker tracker = GreeServiceTracker.getInstance();
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        // The server must be running before the session starts, because every interstitial request
        // in these tests goes to it.
        StandInServer.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // granted at install on a phone
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_NETWORK_STATE);
        // Every test calls startInterstitial on this session, so it is opened only after the
        // network permissions are granted.
        tracker.startNewSession(activity, "key", false);
    }

    @After
    public void tearDown() {
        // badRepliesEndInTheListenersErrorAndNoOverlay changes this static answer, so it is reset
        // here or later tests would get a failing reply.
        AdEndpoints.answer = AdEndpoints.Answer.CAMPAIGN;
        tracker.stopSession();
        // Runs whatever stopSession posted to the main looper, so none of it runs inside the next
        // test.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startShowsTheFramedAdWithItsCloseButtonAndLogsTheImpression() throws Exception {
        // Baselines taken before show(), so the assertions count only this test's request and
        // impression.
        int requests = StandInServer.received("/v1.0/adrequest").size();
        int impressions = events("impression").size();
        InterstitialView view = show();

        List<StandInServer.Request> sent = StandInServer.received("/v1.0/adrequest");
        StandInServer.Request request = sent.get(sent.size() - 1);
        assertEquals(requests + 1, sent.size());
        // The signature header must equal DeviceInfo.getSignature computed over the exact body
        // that was sent.
        assertEquals(DeviceInfo.getSignature(request.body), request.header("X-GREE-Tracker-Signature"));
        assertEquals("http://api-st-sb.acme.example/v1.0/adrequest", request.header("url"));
        assertTrue(new JSONObject(request.body).getJSONObject("meta").has("environment"));
        // show() only returns after the overlay is visible, so by then the campaign store, button
        // image and frame image are already cached in the app's files directory.
        File files = activity.getFilesDir();
        assertTrue(new File(files, "cstore.json").exists());
        assertTrue(new File(files, "btn_cache.png").exists());
        assertTrue(new File(files, "frame_cache.9.png").exists());

        // The ad is centred; the button (the stand-in's 32 px) sits at its top right corner,
        // moved by the campaign's offset (3, -2) times its button scale 2.
        View ad = view.getImageView();
        View button = view.getChildAt(1);
        // Centred means the left gap equals the right gap and the top gap equals the bottom gap,
        // within 1 px for odd leftovers.
        assertEquals(view.getWidth() - ad.getRight(), ad.getLeft(), 1);
        assertEquals(view.getHeight() - ad.getBottom(), ad.getTop(), 1);
        // 3 × 2 = 6 px to the right and -2 × 2 = -4 px upward, while the button keeps its 32 px
        // width.
        assertEquals(ad.getRight() + 6, button.getRight());
        assertEquals(ad.getTop() - 4, button.getTop());
        assertEquals(32, button.getWidth());

        // Passing the earlier count returns the first impression logged after this show.
        JSONObject impression = waitForEvent("impression", impressions);
        // 7, 3 and 71 are the campaign id, ad area id and creative id of the campaign the server
        // answers with.
        assertEquals(7, impression.getInt("campaign_id"));
        assertEquals(3, impression.getInt("ad_area_id"));
        assertEquals(71, impression.getInt("creative_id"));
    }

    @Test
    public void closeButtonBackAndStopHideTheOverlay() throws Exception {
        InterstitialView view = show();
        // Child 1 of the overlay is the close button.
        view.getChildAt(1).performClick();
        // The hide completes on the main looper, so 400 ms of looper time passes before the
        // attachment is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertFalse(InterstitialView.isShowing());
        assertFalse(view.isAttachedToWindow());
        // With no overlay showing, back is not consumed; with one showing, it returns true and
        // hides it.
        assertFalse(tracker.onBackPressed());

        view = show();
        assertTrue(tracker.onBackPressed());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertFalse(view.isAttachedToWindow());

        view = show();
        // stopInterstitial detaches at once, with no looper time, and drops the tracker's
        // reference.
        tracker.stopInterstitial();
        assertFalse(view.isAttachedToWindow());
        assertNull(tracker.getInterstitial());
    }

    @Test
    public void releaseInsideTheAdLogsOneClickOpensTheHrefAndHides() throws Exception {
        InterstitialView view = show();
        int clicks = events("click").size();
        View ad = view.getImageView();
        // Two releases at the top middle of the ad; only the first may open the href and log a
        // click.
        ad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, ad.getWidth() / 2f, 0, 0));
        ad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, ad.getWidth() / 2f, 0, 0));

        assertEquals("http://api-st-sb.acme.example/ads/click/7",
                shadowOf(activity).getNextStartedActivity().getDataString());
        // The second release started no activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertFalse(view.isAttachedToWindow());
        JSONObject click = waitForEvent("click", clicks);
        // Exactly one click event despite two releases.
        assertEquals(clicks + 1, events("click").size());
        assertEquals(32767, click.getInt("click_position_x"));
        assertEquals(0, click.getInt("click_position_y"));
        assertEquals(71, click.getInt("creative_id"));
    }

    @Test
    public void badRepliesEndInTheListenersErrorAndNoOverlay() throws Exception {
        // Answers and expected codes are paired by index; NOT_JSON and EMPTY both end in
        // VERSION_TOO_LOW.
        AdEndpoints.Answer[] answers = { AdEndpoints.Answer.NOT_200, AdEndpoints.Answer.NOT_OK,
                AdEndpoints.Answer.NOT_JSON, AdEndpoints.Answer.NO_CAMPAIGN, AdEndpoints.Answer.EMPTY };
        AdErrorCode[] expected = { AdErrorCode.SERVER_ERROR, AdErrorCode.INVALID_REQUEST,
                AdErrorCode.VERSION_TOO_LOW, AdErrorCode.NO_AD, AdErrorCode.VERSION_TOO_LOW };
        AdErrorCode[] got = new AdErrorCode[answers.length];
        for (int i = 0; i < answers.length; i++) {
            AdEndpoints.answer = answers[i];
            // Start still returns true for a bad reply, because the error only arrives later
            // through the listener.
            assertTrue(tracker.startInterstitial(activity));
            final int n = i;
            // The listener is attached after the start call and still receives the error, since
            // the reply comes back asynchronously; n is a final copy of i so the callback can
            // capture it.
            tracker.getInterstitial().setListener(new ImageLoadCallback() {
                public void onError(AdErrorCode error) { got[n] = error; }
                public void onLoaded(AdView view) { }
            });
            waitFor(() -> got[n] != null);
            // After an error there is no overlay and AdView is not busy, so the next iteration can
            // start again.
            assertFalse(InterstitialView.isShowing());
            assertFalse(AdView.isBusy());
        }
        assertArrayEquals(expected, got);
    }

    @Test
    public void aBusyOrShownInterstitialRefusesASecondStart() throws Exception {
        assertTrue(tracker.startInterstitial(activity));
        // Refused while the first request is still loading.
        assertFalse(tracker.startInterstitial(activity));
        waitFor(InterstitialView::isShowing);
        // Refused again once the first overlay is showing.
        assertFalse(tracker.startInterstitial(activity));
    }

    @Test
    public void campaignLookupsFollowTheLoadedIdAndTheOrientation() throws Exception {
        // The portrait entry has creative id 71, frame offset (3, -2) and button scale 2; the
        // landscape entry has only a src.
        JSONObject portrait = new JSONObject().put("id", 71).put("src", "p.png")
                .put("frameoffset", new JSONObject().put("x", 3).put("y", -2)).put("buttonscale", 2);
        AdCampaign campaign = new AdCampaign();
        campaign.parseResponse(new JSONObject().put("adarea", new JSONObject("{\"insti\":{\"id\":3}}"))
                .put("campaign", new JSONObject().put("id", 7).put("insti", new JSONObject()
                        .put("portrait", portrait).put("landscape", new JSONObject().put("src", "l.png")))));
        assertTrue(campaign.hasCampaign());
        assertEquals(3, campaign.getInstiId());
        // Parsing alone selects nothing, so the campaign id stays -1 until selectCampaign.
        assertEquals(-1, campaign.getCampaignId());
        campaign.selectCampaign(7);
        assertEquals(7, campaign.getCampaignId());
        assertEquals(71, campaign.getSelectedInstiId());
        assertEquals("p.png", campaign.getSrcUrl(7));
        assertNull(campaign.getSrcUrl(8));
        assertNull(campaign.getButtonUrl(7));
        // The offset comes back multiplied by the button scale: (3, -2) × 2 = (6, -4).
        assertArrayEquals(new int[] { 6, -4 }, campaign.getFrameOffset(7));
        assertNull(campaign.getFrameOffset(8));
        campaign.selectCampaign(8);
        // Selecting an id not in the response clears the selection.
        assertEquals(-1, campaign.getSelectedInstiId());

        // Orientation is read from TrackerCore's context, so that configuration is the one the
        // test turns.
        Resources resources = TrackerCore.getInstance().getContext().getResources();
        Configuration upright = new Configuration(resources.getConfiguration());
        Configuration turned = new Configuration(upright);
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        resources.updateConfiguration(turned, null);
        try {
            assertEquals("l.png", campaign.getSrcUrl(7));
            // The landscape entry has no frameoffset in its JSON, yet getFrameOffset still returns
            // these values.
            assertArrayEquals(new int[] { 9, -9 }, campaign.getFrameOffset(7));
            campaign.selectCampaign(7);
            // The landscape entry has no id, so selecting campaign 7 in landscape gives no
            // creative id.
            assertEquals(-1, campaign.getSelectedInstiId());
        } finally {
            // Restored in finally so later tests run in portrait even if an assertion fails.
            resources.updateConfiguration(upright, null);
        }

        AdCampaign none = new AdCampaign();
        // An empty response leaves every lookup at -1.
        none.parseResponse(new JSONObject());
        assertFalse(none.hasCampaign());
        assertEquals(-1, none.getLoadedCampaignId());
        assertEquals(-1, none.getInstiId());
        // No selected campaign: no href to open.
        none.openInstiUrl(activity);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void anOverlayWhoseWindowCouldNotBeAddedShowsLater() throws Exception {
        InterstitialView view = show();
        view.getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        // The window manager refuses the overlay's window once.
        View window = (View) view.getParent();
        activity.getWindowManager().addView(window, new WindowManager.LayoutParams());
        // With that view already added, show returns false instead of throwing.
        assertFalse(view.show());
        activity.getWindowManager().removeViewImmediate(window);
        // Once the view is removed, the same overlay can be shown again.
        assertTrue(view.show());
    }

    @Test
    public void anUndecodableCachedFrameLeavesTheAdWithoutAFrame() throws Exception {
        // The first show writes the frame cache that is overwritten next.
        show();
        tracker.stopInterstitial();
        Files.write(new File(activity.getFilesDir(), "frame_cache.9.png").toPath(), new byte[] { 1 });
        // With invalid image data disallowed, decoding the one-byte file fails, and the ad is
        // shown with no background.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        assertNull(show().getImageView().getBackground());
    }

    @Test
    public void ninePatchChunkReadsPaddingAndDivisionsInItsOrder() {
        // A 32-byte header followed by 13 ints: two x divisions, two y divisions and nine colours.
        ByteBuffer chunk = ByteBuffer.allocate(32 + 4 * 13).order(ByteOrder.nativeOrder());
        // Header bytes are: flag 1, two x divisions, two y divisions, nine colours. Then come the
        // x offset 32, y offset 40, padding left 1, right 2, top 3, bottom 4, the colour offset 48
        // (32 + 4 × 4), and finally the division values.
        chunk.put((byte) 1).put((byte) 2).put((byte) 2).put((byte) 9).putInt(32).putInt(40)
                .putInt(1).putInt(2).putInt(3).putInt(4).putInt(48).putInt(5).putInt(6).putInt(7).putInt(8);
        NinePatchChunk parsed = NinePatchChunk.parse(chunk.array());
        // The padding is stored as left, right, top, bottom but read into Rect(left, top, right,
        // bottom), which gives (1, 3, 2, 4).
        assertEquals(new Rect(1, 3, 2, 4), parsed.padding);
        assertArrayEquals(new int[] { 5, 6 }, parsed.xDivisions);
        assertArrayEquals(new int[] { 7, 8 }, parsed.yDivisions);
        assertEquals(9, parsed.colors.length);

        // A zero-filled 32-byte header parses to null.
        assertNull(NinePatchChunk.parse(new byte[32]));
        // Byte 1 is the x division count. At 3 it no longer fits between offsets 32 and 40, which
        // leave room for two, and parse must throw.
        chunk.put(1, (byte) 3);
        try {
            NinePatchChunk.parse(chunk.array());
            fail();
        } catch (RuntimeException expected) {
        }
    }

    private InterstitialView show() throws Exception {
        assertTrue(tracker.startInterstitial(activity));
        waitFor(InterstitialView::isShowing);
        // Extra looper time lets the overlay finish laying out before callers measure it or click
        // it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        return tracker.getInterstitial();
    }

    /** The events of that type the track server received, oldest first, each once. */
    private static List<JSONObject> events(String type) {
        // Keyed by id and timestamp so an event delivered in several batches counts once;
        // LinkedHashMap keeps the order of first arrival.
        Map<String, JSONObject> found = new LinkedHashMap<>();
        try {
            for (StandInServer.Request batch : StandInServer.received("/v1.0/track")) {
                JSONArray events = new JSONObject(batch.body).getJSONArray("events");
                for (int i = 0; i < events.length(); i++) {
                    JSONObject event = events.getJSONObject(i);
                    if (type.equals(event.optString("type"))) found.put(event.get("id") + "@" + event.get("timestamp"), event);
                }
            }
        } catch (Exception e) {
            // A malformed batch fails the test instead of being skipped.
            throw new AssertionError(e);
        }
        return new ArrayList<>(found.values());
    }

    /**
     * The first event of that type after the given count to reach the track server. The clock
     * runs on, as a send waits while an earlier batch is out.
     */
    private static JSONObject waitForEvent(String type, int before) throws InterruptedException {
        // Up to 200 rounds of 10 ms real time. Each round also advances the looper 10 s, so
        // delayed sends get to fire.
        for (int i = 0; i < 200 && events(type).size() <= before; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        }
        // If no new event arrived, get throws IndexOutOfBoundsException and fails the test.
        return events(type).get(before);
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 500 × 10 ms = 5 s of real time, idling the main looper between checks.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails if the condition is still false after the last round.
        assertTrue(done.getAsBoolean());
    }
}
