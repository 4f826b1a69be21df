package net.talveren.android.tracker;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.util.Log;

import java.io.File;
import java.util.Calendar;
import java.util.Currency;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.talveren.android.tracker.ad.InterstitialView;
import net.talveren.android.tracker.device.DeviceInfo;
import net.talveren.android.tracker.device.RequestHeaders;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide singleton that keeps analytics events in a persistent store and sends them through
 * a NetworkDispatcher on a timer run by a main-looper Handler. The store, dispatcher and handler
 * are built once and reused by every later session.
 */
public class GreeServiceTracker {
    private static GreeServiceTracker mTracker = null;
    Activity mCallerActivity;
    private Context mCallerContext;

    private boolean mDispatcherIsBusy;
    private boolean mIsTrackerRunning;
    private long mEndTime;
    private int mReportPeriod;
    Handler mHandlerForNetworkToDispatch;
    private Runnable mRunnerForNetworkDispatcher;

    private long mStartTime;
    private final int DEFAULT_REPORT_PERIOD = 600;

    EventStore mPersistEventStore;
    private NetworkDispatcher mNetworkDispatcher;

    /**
     * These flags are static and the private constructor also resets them, but that constructor
     * runs only once, from the static initializer.
     */
    private static boolean mInnerInitialized = false;

    private static boolean mShouldShowInterstitial = true;
    
    private static int mPreviousOrientation = -1;

    private static boolean mFirstLaunch = false;
    
    InterstitialView mInterstitialView;
    private final LifecycleCallbacks mLifecycleCallbacks = new LifecycleCallbacks();

    static {
        mTracker = new GreeServiceTracker();
    }

    private GreeServiceTracker() {
        super();
        mStartTime = 0;
        mEndTime = 0;
        mInnerInitialized = false;
        mShouldShowInterstitial = true;
        mPreviousOrientation = -1;

        // The runnable is created once so that removeCallbacks in cancelPendingDispatches matches
        // the instance that was posted earlier.
        mRunnerForNetworkDispatcher = new DispatchRunnable(this);
    }
    
    private void cancelPendingDispatches() {
        if (mHandlerForNetworkToDispatch != null) {
            mHandlerForNetworkToDispatch.removeCallbacks(mRunnerForNetworkDispatcher);
        }
    }

    /**
     * Runs from the scheduled runnable and returns true only when a batch was handed to the
     * dispatcher. Every exit, an empty store included, schedules another run.
     */
    final boolean dispatch() {
        // A period of 0 means send now; it is switched to the 600-second default so later
        // reschedules wait instead of running again at once.
        if (mReportPeriod == 0) {
            setDispatchPeriod(DEFAULT_REPORT_PERIOD);
        }

        boolean isReachable = false;

        // Only one batch is in flight at a time; dispatchFinished clears the flag.
        if (mDispatcherIsBusy) {
            // do not send event.
            requestNextDispatch();
            return false;
        }

        ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(
                Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no default network, which is treated as
        // unreachable.
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info != null)
            isReachable = info.isConnected();
        if (!isReachable) {
            requestNextDispatch();
            return false;
        }

        if (mPersistEventStore.count() != 0) {
            LogEvent[] e = mPersistEventStore.takeEvents();
            mNetworkDispatcher.dispatch(e);
            // The busy flag is set before rescheduling, so the next run skips sending until
            // dispatchFinished is called.
            mDispatcherIsBusy = true;
            requestNextDispatch();
            return true;
        } else {
            requestNextDispatch();
            return false;
        }
    }

    public static GreeServiceTracker getInstance() {
        return mTracker;
    }

    private void logPageView(String pageUrl) {
        if (pageUrl == null) {
            throw new IllegalArgumentException("pageUrl cannot be null");
        }

        Map<String, String> param = new HashMap<String, String>();
        param.put("url", pageUrl);
        storeLogEvent("page_view", param);
    }

    /**
     * Period rules: 0 posts the run for as soon as the main looper is free, a negative value stops
     * scheduling, and a positive value is in seconds (600 becomes 600000 ms). Requires the handler
     * that start() creates.
     */
    private void requestNextDispatch() {
        if (mReportPeriod == 0) {
            mHandlerForNetworkToDispatch.post(mRunnerForNetworkDispatcher);
        } else if (mReportPeriod < 0) {
            return;
        } else {
            mHandlerForNetworkToDispatch.postDelayed(mRunnerForNetworkDispatcher,
                    mReportPeriod * 1000);
        }
    }

    private void setBirthday(String birthday) {
        TrackerConfig.setBirthday(birthday);
    }

    private void setDispatchPeriod(int reportPeriod) {
        int previous = mReportPeriod;
        mReportPeriod = reportPeriod;
        // Pending runs are removed only when the old period was positive; a run queued under
        // period 0 stays queued.
        if (previous > 0) {
            cancelPendingDispatches();
        }
        requestNextDispatch();
    }

    private void setGender(int gender) {
        TrackerConfig.setGender(gender);
    }

    /**
     * Runs for every new session. TrackerConfig is initialized again only until it first reports
     * success.
     */
    private void start(Context context, String key) {
        mCallerContext = context;
        mShouldShowInterstitial = true;
        
        // First launch means the database file was absent. It is checked before the store is
        // opened, so the result reflects earlier runs.
        File f = new File(mCallerContext.getFilesDir() + "/../databases/analytics.db");
        mFirstLaunch = !f.exists();

        if (mPersistEventStore == null) {
            mPersistEventStore = new SqliteEventStore(context);
        }

        // For a later session, a forced interstitial is suppressed when the view is in state HIDE, or
        // when the orientation differs from the one startInterstitial recorded (-1 means none was
        // recorded).
        if (mInnerInitialized == false) {
            mInnerInitialized = TrackerConfig.initialize(mCallerContext, key);
        } else if (mInterstitialView != null) {
            if (InterstitialView.HIDE == InterstitialView.getState()) {
                // DO NOT force show interstitial here.
                mShouldShowInterstitial = false;
            }
        } else if (mInterstitialView == null && mPreviousOrientation != DeviceInfo.getScreenOrientation() && mPreviousOrientation != -1){
            // user changed oriented,
            // DO NOT force show interstitial here
            mShouldShowInterstitial = false;
        }

        if (!mPersistEventStore.isEmpty() && mInterstitialView != null) {
            if (InterstitialView.getState() == InterstitialView.HIDE) {
                mShouldShowInterstitial = false;
            }
        }
        // Every session records its app_start, after any events still waiting in the store;
        // storing it also sets mStartTime.
        storeLogEvent("app_start", (Map<String, String>) null);

        if (mNetworkDispatcher == null) {
            mNetworkDispatcher = new HttpEventDispatcher();
        }

        DispatcherCallback dispatcherCallback = new DispatcherCallback(this);
        // Starting the dispatcher stops any earlier worker thread first, so the busy flag is
        // cleared to match.
        mNetworkDispatcher.start(dispatcherCallback);
        mDispatcherIsBusy = false;
        if (mHandlerForNetworkToDispatch == null) {
            mHandlerForNetworkToDispatch = new Handler(mCallerContext.getMainLooper());
        }

        // Period 0 schedules an immediate dispatch, and that first run switches to the default
        // period.
        setDispatchPeriod(0);
        mIsTrackerRunning = true;
    }

    /**
     * Does nothing unless start() has run since the last stop. The session event spans the latest
     * app_start to now. It is stored before the dispatcher stops, so it waits in the store for a
     * later send.
     */
    private void stop() {
        if (mIsTrackerRunning == false)
            return;

        mEndTime = Calendar.getInstance().getTimeInMillis();

        Map<String, String> param = new HashMap<String, String>();
        param.put("start_time", String.valueOf(mStartTime));
        param.put("end_time", String.valueOf(mEndTime));
        storeLogEvent("session", param);

        if (mNetworkDispatcher != null) {
            mNetworkDispatcher.stop();
        }
        cancelPendingDispatches();
        
        TrackerConfig.reset();

        mIsTrackerRunning = false;
    }

    /**
     * Every app_start, including one from forceSend(true), resets mStartTime, so the session event
     * measures from the latest one. Requires the store that start() creates.
     */
    private void storeLogEvent(String key, Map<String, String> parameterMap) {
        long timeStamp = Calendar.getInstance().getTimeInMillis();

        if (key.equals("app_start")) {
            mStartTime = timeStamp;
        }

        if (parameterMap != null) {
            mPersistEventStore.add(timeStamp, key, parameterMap);
        } else {
            mPersistEventStore.add(timeStamp, key, (Map) null);
        }
    }

    private void storeLogEvent(String key, JSONObject parameterList) {
        long timeStamp = Calendar.getInstance().getTimeInMillis();

        if (key.equals("app_start")) {
            mStartTime = timeStamp;
        }

        if (parameterList != null) {
            mPersistEventStore.add(timeStamp, key, parameterList);
        } else {
            mPersistEventStore.add(timeStamp, key, (JSONObject) null);
        }
    }

    /**
     * Called when a batch completes; the next scheduled run may then send again.
     */
    void dispatchFinished() {
        mDispatcherIsBusy = false;
    }

    /**
     * Sends the stored event data to the log server right away.
     * 
     * @param start Set true to record an app_start event first.
     */
    public void forceSend(boolean start) {
        if (start)
            storeLogEvent("app_start", (Map<String, String>) null);
        // Period 0 posts an immediate dispatch; the old timer is cancelled first only if its
        // period was positive.
        setDispatchPeriod(0);
    }

    public Activity getActivity() {
        return mTracker.mCallerActivity;
    }

    public Context getContext() {
        return mTracker.mCallerContext;
    }

    @SuppressWarnings("unused")
    NetworkDispatcher getDispatcher() {
        return mNetworkDispatcher;
    }

    public InterstitialView getInterstitial() {
        return mInterstitialView;
    }

    /**
     * Records click data when the creative is clicked.
     * 
     * @param campaignId
     *            The unique identifier of the ad campaign.
     * @param adAreaId
     *            The unique identifier of the ad place.
     * @param creativeId
     *            The unique identifier of the creative to record.
     * @param x
     *            X coordinates of the clicked position.
     * @param y
     *            Y coordinates of the clicked position.
     * @return true on success, otherwise false.
     */
    public boolean logClick(int campaignId, int adAreaId, int creativeId, int x, int y) {

        // Only -1 is rejected; zero and other negative IDs pass.
        if (campaignId == -1 || adAreaId == -1 || creativeId == -1) {
            Log.e("TrackerLog", "all input prams cannot be null");
            return false;
        }

        JSONObject eventData = new JSONObject();
        try {
            eventData.put("campaign_id", campaignId);
            eventData.put("ad_area_id", adAreaId);
            eventData.put("creative_id", creativeId);
            eventData.put("click_position_x", x);
            eventData.put("click_position_y", y);

            storeLogEvent("click", eventData);
            // Clicks, impressions, payments and logins schedule an immediate send. Custom events
            // and profile updates wait for the next timer run.
            setDispatchPeriod(0);

        } catch (JSONException e) {
            Log.e("TrackerLog", "invalid input params exist. : " + e.getMessage());
            return false;
        }

        return true;
    }

    /**
     * Records event data for game play, transition, etc.
     * 
     * @param event
     *            Name of event to record.
     * @param params
     *            Event parameters as pair of name and data.
     * @return true on success, otherwise false.
     */
    public boolean logEvent(String event, Map<String, String> params) {

        if (event == null || event.equals("")) {
            Log.e("TrackerLog", "event cannot be null");
            return false;
        }

        JSONObject eventData = new JSONObject();

        try {
            eventData.put("name", event);
            // An empty params map is left out rather than written as an empty object.
            if (params != null && !params.isEmpty()) {
                eventData.put("params", new JSONObject(params));
            }
        } catch (JSONException e) {
            Log.e("TrackerLog", "invalid data format. : " + e.getMessage());
            return false;
        }

        storeLogEvent("custom", eventData);
        return true;

    }

    /**
     * Records impression data when creative images (banners, etc) are displayed to the site visitors.
     * 
     * @param campaignId
     *            The unique identifier of the ad campaign.
     * @param adAreaId
     *            The unique identifier of the ad place.
     * @param creativeId
     *            The unique identifier of the creative to record.
     * @return true on success, otherwise false.
     */
    public boolean logImpression(int campaignId, int adAreaId, int creativeId) {

        if (campaignId == -1 || adAreaId == -1 || creativeId == -1) {
            Log.e("TrackerLog", "all input prams cannot be null");
            return false;
        }

        JSONObject eventData = new JSONObject();
        try {
            eventData.put("campaign_id", campaignId);
            eventData.put("ad_area_id", adAreaId);
            eventData.put("creative_id", creativeId);

            storeLogEvent("impression", eventData);
            setDispatchPeriod(0);

        } catch (JSONException e) {
            Log.e("TrackerLog", "invalid input params exist. : " + e.getMessage());
            return false;
        }

        return true;
    }

    /**
     * Records payment and purchase data.
     * 
     * @param purchaseInformation
     *            A JSON string of In-App purchase information holding
     *            &quot;productId&quot;, &quot;orderId&quot; and &quot;purchaseState&quot;.
     * @param productDetails
     *            Product details information as a JSON string holding
     *            &quot;title&quot; and &quot;price&quot;.
     * @return true on success, otherwise false.
     */
    public boolean logPayment(String purchaseInformation,
            String productDetails) {
        // Either string may be null; only both null is rejected. Malformed JSON or a missing key
        // raises JSONException, and then nothing is stored.
        if (purchaseInformation == null && productDetails == null) {
            Log.e("TrackerLog",
                    "one of the input string must not be null.");
            return false;
        }

        try {
            JSONObject eventData = new JSONObject();

            // Putting product info
            if (purchaseInformation != null) {

                JSONObject purchaseData = new JSONObject(purchaseInformation);
                eventData.put("product_id", purchaseData.getString("productId"));
                eventData.put("transaction_id", purchaseData.getString("orderId"));
                eventData.put("status", purchaseData.getInt("purchaseState"));
            }

            if (productDetails != null) {
                JSONObject skuDetail = new JSONObject(productDetails);

                eventData.put("product_title", skuDetail.getString("title"));

                // Re-format price JSON object
                String price = skuDetail.getString("price");
                // Digits, dots and commas form the amount and the remaining characters, less
                // spaces, form the symbol; for example "$4.99" gives 4.99 and "$". A comma before
                // the last one or two digits is the decimal point, as in "4,99" or "1.234,50";
                // other commas, and then dots, group thousands.
                String amount = price.replaceAll("[^0-9\\.,]", "");
                if (amount.matches(".*,\\d{1,2}"))
                    amount = amount.replace(".", "").replace(',', '.');
                double d = Double.parseDouble(amount.replace(",", ""));

                String skuCurrencySymbol = price.replaceAll("[0-9\\.,\\s\\p{Z}]", "");

                // Get locale
                Locale[] locale = Locale.getAvailableLocales();
                String code;

                // Three common symbols map directly. Any other symbol is prefix-matched against
                // each available locale's currency symbol in plain, locale-specific and half-width
                // form, and the first match wins. If nothing matches, price_locale is omitted.
                if (skuCurrencySymbol.equals("\u00a5")) {
                    code = "JPY";
                    eventData.put("price_locale", code);
                } else if (skuCurrencySymbol.equals("$")) {
                    code = "USD";
                    eventData.put("price_locale", code);
                } else if (skuCurrencySymbol.equals("\u20ac")) {
                    code = "EUR";
                    eventData.put("price_locale", code);
                } else {

                    for (int i = 0; i < locale.length; i++) {
                        try {
                            Currency currency = Currency.getInstance(locale[i]);
                            String itemCurrencySymbol = currency.getSymbol(locale[i]);

                            itemCurrencySymbol = DeviceInfo.toHalfWidth(itemCurrencySymbol);

                            if (currency.getSymbol().startsWith(skuCurrencySymbol) ||
                                    currency.getSymbol(locale[i]).startsWith(
                                            skuCurrencySymbol) ||
                                    itemCurrencySymbol.startsWith(skuCurrencySymbol)) {
                                // price code
                                code = currency.getCurrencyCode();
                                eventData.put("price_locale", code);
                                break;
                            }
                        } catch (IllegalArgumentException ignored) {
                            // Currency.getInstance throws IllegalArgumentException for a locale
                            // with no supported country, such as a language-only locale; such
                            // locales are skipped.
                            continue;
                        }
                    }
                }
                eventData.put("price", d);

            }

            storeLogEvent("payment", eventData);
            setDispatchPeriod(0);

        } catch (JSONException e) {
            Log.e("TrackerLog", "input string isn't json format. : " + e.getMessage());
            return false;
        }

        return true;
    }

    /**
     * Returns true only when a shown interstitial was hidden, so the caller consumes the back
     * press.
     */
    public boolean onBackPressed() {
        boolean isConsumed = false;
        if (mInterstitialView != null) {
            if(InterstitialView.isShowing()) {
            	mInterstitialView.hide();

            	isConsumed = true;
            } else {
            	isConsumed = false;
            }
        } else {
        	isConsumed = false;
        }

        return isConsumed;
    }

    /**
     * Refused while a batch is in flight. The old dispatcher is stopped before the new one starts.
     */
    public boolean setDispatcher(NetworkDispatcher dispatcher) {
        if (mDispatcherIsBusy)
            return false;
        
        if (mNetworkDispatcher != null)
            mNetworkDispatcher.stop();
        mNetworkDispatcher = dispatcher;
        DispatcherCallback dispatcherCallback = new DispatcherCallback(this);
        mNetworkDispatcher.start(dispatcherCallback);
        return true;
    }

    /**
     * Register the interstitial view instance.
     */
    public void setInterstitial(InterstitialView view) {
        mInterstitialView = view;
    }

    /**
     * Records login data including user ID.
     * 
     * @param userId
     *            User ID at login.
     * @return true on success, otherwise false.
     */
    public boolean setUserId(String userId) {

        // Null and empty IDs are rejected.
        if (userId != null && !userId.equals("")) {

            JSONObject eventData = new JSONObject();
            try {
                eventData.put("user_id", userId);

            } catch (JSONException e) {
                Log.e("TrackerLog", "Illegal ID format : " + e.getMessage());
                return false;
            }

            storeLogEvent("login", eventData);
            setDispatchPeriod(0);

            return true;
        } else {
            Log.e("TrackerLog", "Empty ID.");
            return false;
        }
    }

    /**
     * Needs at least one birthday part and then always returns true. JSON errors while building
     * the event are ignored, and the event waits for the next timer run.
     */
    public boolean setUserProfile(String year, String month, String day, int gender) {
        JSONObject eventData = new JSONObject();
        String birthday;

        // birthday
        if (year != null || month != null || day != null) {
            birthday = year + "-" + month + "-" + day;
        } else {
            Log.e("TrackerLog", "No birthday info");
            return false;
        }

        if (birthday != null) {
            try {
                eventData.put("birthday", birthday.toString());
            } catch (JSONException e) {
            }
            setBirthday(birthday);
        }

        // Only 1 and 2 are kept; any other value is recorded and stored as 0.
        if (gender == 1 || gender == 2) {
            // gender
            try {
                eventData.put("gender", gender);
            } catch (JSONException e) {
            }
        } else {
            gender = 0;
            try {
                eventData.put("gender", gender);
            } catch (JSONException e) {
            }
        }
        setGender(gender);

        // Language/Locale
        try {
            eventData.put("language", Locale.getDefault().getLanguage());
            // getLanguage gives a code such as "en", while toString adds the country, as in
            // "en_US".
            eventData.put("locale", Locale.getDefault().toString());
        } catch (JSONException e) {
        }

        storeLogEvent("segment_update", eventData);

        return true;
    }

    /**
     * Start interstitial manually.
     * 
     * return true on success, otherwise false
     */
    public boolean startInterstitial() {
        // The orientation is recorded so that start() can detect a rotation-driven restart and
        // suppress the forced interstitial.
        mPreviousOrientation = DeviceInfo.getScreenOrientation();

        RequestHeaders headers = new RequestHeaders();

        // Whether interstitial object exists
        if (mInterstitialView == null || mInterstitialView.canClose() ||
                    InterstitialView.isShowing() || InterstitialView.isBusy()) {

            if (mInterstitialView == null) {
                mInterstitialView = new InterstitialView(getActivity());
            }
            // show interstitial

            if (InterstitialView.isBusy() || InterstitialView.isShowing()) {
                return false;
            } else {
                mInterstitialView.setListener(new InterstitialListener(this));

                // add the headers
                mInterstitialView.setHeaders(headers);

                return true;
            }

        } else {
            // Interstitial is displayed yet
            if (InterstitialView.isBusy() || InterstitialView.isShowing() || 
                    InterstitialView.SHOW_FAILED != InterstitialView.getState()) {
                return false;
            } else {
                mInterstitialView.show();
                return true;
            }
        }
    }

    /**
     * Start interstitial manually with a new interstitial view for the given activity.
     * 
     * return true on success, otherwise false
     */
    public boolean startInterstitial(Activity activity) {
        // Refuses only when the current view is busy or shown; otherwise the view is replaced by
        // one bound to the given activity. Returns true even when startInterstitial declines.
        if (mInterstitialView != null) {
            if (InterstitialView.isBusy() || InterstitialView.isShowing()) {
                return false;
            }
        }

        mInterstitialView = new InterstitialView(activity);
        startInterstitial();

        return true;
    }

    /**
     * With false, the interstitial starts only when start() did not suppress it and this is not a
     * first launch.
     */
    public boolean startInterstitial(boolean shouldShowFirstTime) {
        if (shouldShowFirstTime) {
            startInterstitial();
            return true;
        } else {
            if (mShouldShowInterstitial && !mFirstLaunch) {
                startInterstitial();
                return true;
            } else {
                return false;
            }
        }
    }

    public void startNewSession(Activity activity, String key) {
        startNewSession(activity, key, true);
    }
    
    public void startNewSession(Activity activity, String key, boolean shouldShowFirstTime) {
        if (activity == null || key == null)
            throw new IllegalArgumentException("Null Activity or key is not allowed.");

        // start() runs before mCallerActivity is set, so getActivity still returns the previous
        // activity during start. Only the application context is kept.
        start(activity.getApplicationContext(), key);
        mCallerActivity = activity;
        if (!mFirstLaunch && shouldShowFirstTime)
            startInterstitial(false);
    }

    public void startNewSession(Application application, String key) {
        if (application == null || key == null)
            throw new IllegalArgumentException("Null Application or key is not allowed.");

        // Registered once, however many sessions start.
        application.unregisterActivityLifecycleCallbacks(mLifecycleCallbacks);
        application.registerActivityLifecycleCallbacks(mLifecycleCallbacks);
        start(application.getApplicationContext(), key);
        // Unlike the Activity overload, this starts the interstitial even on a first launch. The
        // interstitial needs an activity, so it is left out while none has started yet.
        if (getActivity() != null)
            startInterstitial();
    }

    /**
     * Clears the suppression flag and drops the view, so the next startInterstitial builds a new
     * one.
     */
    public void stopInterstitial() {
        mShouldShowInterstitial = true;

        if (mInterstitialView != null) {
            if (InterstitialView.isShowing())
                mInterstitialView.disableClose();

            mInterstitialView.hide();
            mInterstitialView = null;
        }
    }
    
    public void stopSession() {
        // Clearing the flag lets startInterstitial(false) show later in this process until start()
        // checks the database file again.
        mFirstLaunch = false;
        stopInterstitial();
        stop();
    }
}
