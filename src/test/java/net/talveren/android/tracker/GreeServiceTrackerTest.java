/*
 * Tests GreeServiceTracker, a singleton, against the "/v1.0/track" path of StandInServer and the
 * tracker's persistent event store. setUp resets the static initialization flag and the instance's
 * store and activity, so each test starts like a new process, and records how many batches earlier
 * tests delivered so sent() and batch(i) count only this test's. Events are stored first; some
 * types are sent at once and take the waiting events along, while others wait for the 600-second
 * timer on the main looper or for forceSend. A test counts an event as delivered once sent() has
 * grown and the store is empty, which await polls for while idling the main looper.
 */
package net.talveren.android.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.StandInServer;
import standin.TrackerEndpoints;

@RunWith(RobolectricTestRunner.class)
public class GreeServiceTrackerTest {
    /**
     * The caller's consumer key; the batches carry CONFIG_KEY instead.
     */
    private static final String KEY = "caller-key";
    /**
     * The consumer key the delivered batches are expected to carry, taken from the tracker's
     * configuration.
     */
    private static final String CONFIG_KEY = "d7e1c0a4b3f2";
    /**
     * Its productId, orderId and purchaseState become the payment event's product_id,
     * transaction_id and status.
     */
    private static final String PURCHASE =
            "{\"productId\":\"coins_100\",\"orderId\":\"GPA.1\",\"purchaseState\":0}";

    /**
     * The same instance in every test, which is why setUp resets its state.
     */
    private final GreeServiceTracker tracker = GreeServiceTracker.getInstance();
    private Application app;
    /**
     * Number of "/v1.0/track" requests recorded before this test, since StandInServer keeps
     * requests across tests.
     */
    private int sentBefore;

    @Before
    public void setUp() throws Exception {
        StandInServer.start();
        app = RuntimeEnvironment.getApplication();
        // The tracker is one per process and outlives each test's application: each test starts
        // it as a new process would, with no configuration, store or activity yet.
        Field initialized = GreeServiceTracker.class.getDeclaredField("mInnerInitialized");
        initialized.setAccessible(true);
        // The field is static, so set takes null as its target.
        initialized.set(null, false);
        // With no store, startNewSession must create it, which the analytics.db check below relies
        // on.
        tracker.mPersistEventStore = null;
        tracker.mCallerActivity = null;
        sentBefore = StandInServer.received("/v1.0/track").size();
    }

    @After
    public void tearDown() {
        // Ends any session a test left running so the singleton does not carry it into the next
        // test; tests that already stopped theirs call it again.
        tracker.stopSession();
    }

    @Test
    public void sessionSendsAppStartAtOnceAndStoresTheSessionForLater() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A null activity or a null key is rejected with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> tracker.startNewSession((Activity) null, KEY));
        assertThrows(IllegalArgumentException.class, () -> tracker.startNewSession(activity, null));

        tracker.startNewSession(activity, KEY);
        assertTrue(app.getDatabasePath("analytics.db").exists());
        // The app_start is stored before it is sent: the count is 1 straight after the start.
        assertEquals(1, tracker.mPersistEventStore.count());
        await(() -> sent() == 1 && tracker.mPersistEventStore.isEmpty());
        JSONObject batch = batch(0);
        // The configuration's consumer key replaces the caller's.
        assertEquals(CONFIG_KEY, batch.getJSONObject("meta").getJSONObject("consumer").getString("consumer_key"));
        JSONObject appStart = batch.getJSONArray("events").getJSONObject(0);
        assertEquals("app_start", appStart.getString("type"));

        // Stopping stores a "session" event but does not send it, so sent() stays 1.
        tracker.stopSession();
        LogEvent[] stored = tracker.mPersistEventStore.takeEvents();
        assertEquals(1, stored.length);
        assertEquals("session", stored[0].type);
        // The session's start_time is the timestamp of the app_start sent earlier.
        assertEquals(appStart.getLong("timestamp"), stored[0].data.getLong("start_time"));
        assertTrue(stored[0].data.getLong("end_time") >= stored[0].data.getLong("start_time"));
        assertEquals(1, sent());
    }

    @Test
    public void applicationSessionFollowsTheActivitiesStartedAfterIt() throws Exception {
        // No activity has started yet.
        tracker.startNewSession(app, KEY);
        await(() -> sent() == 1 && tracker.mPersistEventStore.isEmpty());

        ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).create();
        // create() alone makes the activity current.
        assertSame(first.get(), tracker.getActivity());
        Activity second = Robolectric.buildActivity(Activity.class).setup().get();
        assertSame(second, tracker.getActivity());
        first.start().resume();
        // The activity most recently created, started or resumed is current: first's resume after
        // second's setup makes first current again.
        assertSame(first.get(), tracker.getActivity());
    }

    @Test
    public void clicksImpressionsPaymentsAndLoginsGoOutAtOnceWithTheWaitingEvents() throws Exception {
        startSession();
        assertTrue(tracker.logEvent("level_up", Collections.singletonMap("stage", "3")));
        assertTrue(tracker.setUserProfile("1990", "4", "1", 2));
        idle();
        // Custom events and profile updates wait: two are stored and nothing new was sent.
        assertEquals(2, tracker.mPersistEventStore.count());
        assertEquals(1, sent());

        assertTrue(tracker.logClick(11, 12, 13, 40, 50));
        assertTrue(tracker.logImpression(11, 12, 13));
        assertTrue(tracker.logPayment(PURCHASE, details("\u00a5120")));
        assertTrue(tracker.setUserId("user-7"));
        // These four go out at once in one batch with the two waiting events, six in all.
        await(() -> sent() == 2 && tracker.mPersistEventStore.isEmpty());
        JSONArray events = batch(1).getJSONArray("events");
        assertEquals(6, events.length());
        assertEquals("{\"name\":\"level_up\",\"params\":{\"stage\":\"3\"}}", fields(events, "custom"));
        JSONObject profile = new JSONObject(fields(events, "segment_update"));
        // The year, month and day are joined with hyphens as given, without padding.
        assertEquals("1990-4-1", profile.getString("birthday"));
        assertEquals(2, profile.getInt("gender"));
        assertEquals("{\"campaign_id\":11,\"ad_area_id\":12,\"creative_id\":13,\"click_position_x\":40,"
                + "\"click_position_y\":50}", fields(events, "click"));
        assertEquals("{\"campaign_id\":11,\"ad_area_id\":12,\"creative_id\":13}", fields(events, "impression"));
        assertEquals("{\"product_id\":\"coins_100\",\"transaction_id\":\"GPA.1\",\"status\":0,"
                + "\"product_title\":\"Coins\",\"price_locale\":\"JPY\",\"price\":120}", fields(events, "payment"));
        assertEquals("{\"user_id\":\"user-7\"}", fields(events, "login"));
    }

    @Test
    public void aReplyWithAWrongSignatureIsNotTakenAsDelivered() throws Exception {
        // The first reply is signed wrongly, so its batch is sent again: two batches with the same
        // events.
        TrackerEndpoints.signWronglyNext(1);
        tracker.startNewSession(Robolectric.buildActivity(Activity.class).setup().get(), KEY);
        // The retry waits on the clock, so the clock is moved on while waiting.
        await(() -> sent() == 2 && tracker.mPersistEventStore.isEmpty(), Duration.ofMillis(50));
        assertEquals(batch(0).getString("events"), batch(1).getString("events"));
    }

    @Test
    public void offlineEventsStayStoredAndGoOutAtALaterDispatch() throws Exception {
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // No active network means offline, so nothing is sent and the app_start stays stored.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        tracker.startNewSession(Robolectric.buildActivity(Activity.class).setup().get(), KEY);
        idle();
        assertEquals(1, tracker.mPersistEventStore.count());
        // A new session records its own app_start after the waiting app_start and session.
        tracker.stopSession();
        tracker.startNewSession(Robolectric.buildActivity(Activity.class).setup().get(), KEY);
        // Three stored: the first app_start, the session event from stopSession and the new
        // app_start.
        assertEquals(3, tracker.mPersistEventStore.count());

        shadowOf(connectivity).setActiveNetworkInfo(online);
        tracker.forceSend(false);
        await(() -> sent() == 1 && tracker.mPersistEventStore.isEmpty());
        // Stored events go out oldest first, so the first session's app_start leads the batch.
        assertEquals("app_start", batch(0).getJSONArray("events").getJSONObject(0).getString("type"));
    }

    @Test
    public void laterRunsComeEvery600Seconds() throws Exception {
        startSession();
        tracker.logEvent("tick", null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(599));
        // At 599 seconds the timer has not run and the event is still stored.
        assertEquals(1, tracker.mPersistEventStore.count());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // One more second reaches 600 and the timer sends it.
        await(() -> sent() == 2 && tracker.mPersistEventStore.isEmpty());

        tracker.logEvent("tock", null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(600));
        // The next run comes a further 600 seconds on.
        await(() -> sent() == 3 && tracker.mPersistEventStore.isEmpty());
    }

    @Test
    public void paymentCurrencyCodeComesFromThePriceSymbol() throws Exception {
        startSession();
        tracker.logPayment(null, details("R$4.99"));
        tracker.logPayment(null, details("@4.99"));
        tracker.logPayment(null, details("4,99 \u20ac"));
        LogEvent[] stored = tracker.mPersistEventStore.takeEvents();
        // "R$" gives BRL and the number after it is the price.
        assertEquals("BRL", stored[0].data.getString("price_locale"));
        assertEquals(4.99, stored[0].data.getDouble("price"), 0);
        // An unknown symbol still stores the event, only without a price_locale.
        assertFalse(stored[1].data.has("price_locale"));
        // The symbol may follow the number, and a comma decimal separator gives 4.99.
        assertEquals("EUR", stored[2].data.getString("price_locale"));
        assertEquals(4.99, stored[2].data.getDouble("price"), 0);
    }

    @Test
    public void badInputReturnsFalseAndStoresNothing() throws Exception {
        startSession();
        // Each call returns false: an empty name or user id, a negative id, null details, details
        // with an unparsable purchase, or a profile without its date parts.
        assertFalse(tracker.logEvent("", null));
        assertFalse(tracker.logClick(-1, 12, 13, 0, 0));
        assertFalse(tracker.logImpression(11, 12, -1));
        assertFalse(tracker.logPayment(null, null));
        assertFalse(tracker.logPayment("not json", details("$1")));
        assertFalse(tracker.setUserId(""));
        assertFalse(tracker.setUserProfile(null, null, null, 1));
        // No rejected call stored an event.
        assertEquals(0, tracker.mPersistEventStore.count());
    }

    /** Starts a session and waits until its app_start has been delivered. */
    private void startSession() throws Exception {
        tracker.startNewSession(Robolectric.buildActivity(Activity.class).setup().get(), KEY);
        await(() -> sent() == 1 && tracker.mPersistEventStore.isEmpty());
    }

    private static String details(String price) {
        // The price is put into the JSON text unescaped, so it must not contain a quote.
        return "{\"title\":\"Coins\",\"price\":\"" + price + "\"}";
    }

    /** The payload of the event of that type, without the id, timestamp and type. */
    private static String fields(JSONArray events, String type) throws Exception {
        for (int i = 0; i < events.length(); i++) {
            JSONObject event = new JSONObject(events.getString(i));
            if (event.getString("type").equals(type)) {
                event.remove("id");
                event.remove("timestamp");
                event.remove("type");
                return event.toString();
            }
        }
        return null;
    }

    private int sent() {
        // Counts only this test's batches by subtracting the requests recorded before it.
        return StandInServer.received("/v1.0/track").size() - sentBefore;
    }

    private JSONObject batch(int i) throws Exception {
        List<StandInServer.Request> all = StandInServer.received("/v1.0/track");
        // Index i counts from this test's first batch, skipping the sentBefore requests of earlier
        // tests.
        return new JSONObject(all.get(sentBefore + i).body);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // A zero step runs what is due on the main looper without moving its clock.
        await(done, Duration.ZERO);
    }

    /**
     * Runs the main looper, moving its clock on by step each time, while the dispatcher thread and
     * the server work. A batch handed over before the session's DispatcherThread has its handler
     * would be dropped, so the looper runs only once it has one.
     */
    private static void await(BooleanSupplier done, Duration step) throws InterruptedException {
        // At most 200 rounds of 20 ms, about 4 seconds, after which the assertion below fails the
        // test.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                if (thread instanceof DispatcherThread && ((DispatcherThread) thread).handler != null) {
                    shadowOf(Looper.getMainLooper()).idleFor(step);
                    // The looper runs once per round, however many dispatcher threads there are.
                    break;
                }
            }
        }
        assertTrue(done.getAsBoolean());
    }
}
