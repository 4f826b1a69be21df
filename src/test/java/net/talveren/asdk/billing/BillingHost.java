package net.talveren.asdk.billing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.android.vending.billing.BillingServiceStandIn;
import com.android.vending.billing.IInAppBillingService;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import jp.talveren.android.pf.greeapp112.MainActivity;
import jp.talveren.android.pf.greeapp112.R;
import net.talveren.android.tracker.core.TrackerCore;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInServer;

/** The host's part (what the phone, the store app and the browser do) for the billing tests. */
final class BillingHost {

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The servers, the store's billing service bound where the phone binds it, and the app started. */
    static MainActivity start() throws Exception {
        StandInServer.start();
        shadowOf(app()).setComponentNameAndServiceForBindService(
                BillingServiceStandIn.COMPONENT, BillingServiceStandIn.binder(app()));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return main;
    }

    /** Taps the platform menu, then the given button of its popup; the screen it opens is started. */
    static <T extends Activity> ActivityController<T> open(MainActivity main, int button, Class<T> screen) {
        main.findViewById(R.id.imageButtonHome).performClick();
        main.findViewById(button).performClick();
        return start(screen, shadowOf(main).getNextStartedActivity());
    }

    static <T extends Activity> ActivityController<T> start(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        idle();
        return controller;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits (idling the main thread) until done, at most 10 s. */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
        idle();
    }

    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    static IInAppBillingService store() {
        return IInAppBillingService.Stub.asInterface(BillingServiceStandIn.binder(app()));
    }

    /** The store's purchase screen for the caller's last purchase flow: runs it, returns its result to the caller. */
    static int storeScreen(Activity caller) {
        ShadowActivity.IntentSenderRequest request = shadowOf(caller).getLastIntentSenderRequest();
        Activity screen = Robolectric.buildActivity(BillingServiceStandIn.PurchaseScreen.class,
                shadowOf(app()).getNextStartedActivity()).create().get();
        shadowOf(caller).callOnActivityResult(request.requestCode,
                shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        return request.requestCode;
    }

    /** A purchase the user paid at the store whose result never reached the app: its JSON. */
    static String paidAtStore(String sku) throws Exception {
        Bundle buy = store().getBuyIntent(3, app().getPackageName(), sku, "inapp", payload(userId()));
        setPaid(true);
        try {
            Activity screen = Robolectric.buildActivity(BillingServiceStandIn.PurchaseScreen.class,
                    shadowOf((PendingIntent) buy.getParcelable("BUY_INTENT")).getSavedIntent()).create().get();
            return shadowOf(screen).getResultIntent().getStringExtra("INAPP_PURCHASE_DATA");
        } finally {
            setPaid(false);
        }
    }

    /** Whether the user pays at the store stand-in, which answers unpaid unless a test says so. */
    static void setPaid(boolean paid) throws Exception {
        Field field = BillingServiceStandIn.class.getDeclaredField("sPaid");
        field.setAccessible(true);
        field.setBoolean(null, paid);
    }

    /** Consumes what the store still holds, so that no test leaves a purchase to the next. */
    static void clearStore() throws Exception {
        for (String json : store().getPurchases(3, app().getPackageName(), "inapp", null)
                .getStringArrayList("INAPP_PURCHASE_DATA_LIST")) {
            store().consumePurchase(3, app().getPackageName(), new JSONObject(json).getString("purchaseToken"));
        }
    }

    static String userId() {
        return TrackerCore.getUserId();
    }

    static String payload(String userId) {
        return "{\"app_id\":\"112\",\"user_id\":\"" + userId + "\"}";
    }

    static String purchaseJson(String orderId, String sku, String userId, long time) {
        return "{\"orderId\":\"" + orderId + "\",\"productId\":\"" + sku + "\",\"purchaseTime\":" + time
                + ",\"purchaseState\":0,\"purchaseToken\":\"t-" + orderId + "\",\"developerPayload\":"
                + JSONObject.quote(payload(userId)) + "}";
    }

    /** An order the app stored earlier: its receipt and its row. */
    static void storeOrder(String orderId, String sku, String name, String state, long time, String userId) {
        PurchaseDatabase db = new PurchaseDatabase(app());
        long json = db.insertJSON(purchaseJson(orderId, sku, userId, time), "sig-" + orderId);
        db.insertOrder(orderId, sku, name, state, time, json);
        db.close();
    }

    static String state(String orderId) {
        PurchaseDatabase db = new PurchaseDatabase(app());
        android.database.Cursor c = db.queryAllOrderHistoryItem();
        String state = null;
        while (c.moveToNext()) {
            if (orderId.equals(c.getString(PurchaseDatabase.ORDER_ID_INDEX))) state = c.getString(PurchaseDatabase.STATE_INDEX);
        }
        c.close();
        db.close();
        return state;
    }

    static String text(String name) {
        return app().getString(app().getResources().getIdentifier(name, "string", app().getPackageName()));
    }

    /**
     * The browser around a web view, which Robolectric leaves out: it finishes page loads, keeps
     * the page's URL while scripts run in it, and records the scripts run and the forms posted.
     */
    static final class Browser extends WebViewClient {
        final List<String> scripts = new ArrayList<>();
        final List<String> posts = new ArrayList<>();
        private final WebViewClient appClient;

        Browser(WebView view) {
            appClient = shadowOf(view).getWebViewClient();
            view.setWebViewClient(this);
            shadowOf(view).performSuccessfulPageLoadClientCallbacks();
        }

        /** From now until the web view's next load, records what it posts. */
        void recordPosts(WebView view) throws Exception {
            Field field = WebView.class.getDeclaredField("mProvider");
            field.setAccessible(true);
            Object engine = field.get(view);
            field.set(view, Proxy.newProxyInstance(engine.getClass().getClassLoader(),
                    engine.getClass().getInterfaces(), (proxy, method, args) -> {
                        if (method.getName().equals("postUrl")) posts.add(args[0] + " " + new String((byte[]) args[1]));
                        return method.invoke(engine, args);
                    }));
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            if (url.startsWith("javascript:")) {
                scripts.add(url.substring("javascript:".length()));
                return;
            }
            appClient.onPageFinished(view, url);
            shadowOf(view).pushEntryToHistory(url);
        }

        /** The scripts run since the last call. */
        List<String> take() {
            idle();
            List<String> taken = new ArrayList<>(scripts);
            scripts.clear();
            return taken;
        }
    }
}
