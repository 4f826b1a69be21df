/*
 * Launches MainActivity with StandInServer running and checks the app screen: the start URL, the
 * bars and margin layout, cookie copying, the JavaScript bridges and conversion calls, the rule
 * for reloading on resume, the top bar's progress, back and reload controls, the bottom shortcuts,
 * and the platform menu popup. The static helpers launch, web, history, await and last are
 * package-visible, and PageBridgesTest imports launch and web from here. mWebView and other
 * activity fields are read directly from the same package.
 */
package net.talveren.asdk.api.webviewapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebViewClient;

import com.adjust.sdk.bridge.AdjustBridge;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import jp.adlantis.android.AdManager;
import jp.gmotech.smaad.AdvSmaad;
import jp.talveren.android.pf.greeapp112.MainActivity;
import jp.talveren.android.pf.greeapp112.R;
import jp.talveren.android.pf.greeapp112.util.SoundManager;
import net.talveren.android.tracker.core.CoreData;
import net.talveren.asdk.billing.PurchaseActivity;
import net.talveren.asdk.billing.PurchaseHistoryActivity;
import net.talveren.reward.sdk.GreeRewardAction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import standin.StandInServer;

/** The app's screen, started as MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class WebViewAppScreenTest {

    /**
     * Base URL of the platform pages; the start page is this plus "?app_id=112".
     */
    static final String PF = "http://pf-sb.acme.example/";

    static ActivityController<MainActivity> launch() throws Exception {
        // The server is started before the activity is built, so requests made during setup reach
        // it.
        StandInServer.start();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Runs the tasks the activity posted during setup before any test looks at the screen.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    static ShadowWebView web(WebViewAppActivity a) {
        return shadowOf(a.mWebView);
    }

    /** The pages the web view has shown, as its history records them. */
    static void history(WebViewAppActivity a, String... urls) {
        // Tests push the entries that back navigation depends on, in the order a user would have
        // visited them.
        for (String url : urls) web(a).pushEntryToHistory(url);
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        // Polls for up to 100 × 50 ms = 5 s and never fails on its own; if the condition stays
        // false, the caller's next assertion fails.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startBuildsTheScreenCopiesCookiesAndSendsConversions() throws Exception {
        // The cookies are set on the platform URL before launch, and the assertions below look for
        // both on two other domains.
        CookieManager.getInstance().setCookie(PF, "sid=abc");
        CookieManager.getInstance().setCookie(PF, "lang=ja");
        // Baseline, because GreeRewardAction.sent keeps sends from earlier tests.
        int rewards = GreeRewardAction.sent.size();
        MainActivity a = launch().get();
        WebViewAppActivity base = a;

        assertEquals("112", CoreData.get("applicationId"));
        assertEquals(PF + "?app_id=112", web(a).getLastLoadedUrl());
        assertTrue(base.getTopCustomBar().isShown() && a.mWebView.isShown()
                && a.mMarginArea.isShown() && base.getBottomCustomBar().isShown());
        // The web view keeps a 60 px bottom margin, and the margin area matches the measured
        // bottom bar height.
        assertEquals(60, ((ViewGroup.MarginLayoutParams) a.mWebView.getLayoutParams()).bottomMargin);
        int barHeight = a.findViewById(R.id.bottom_bar_height).getHeight();
        assertTrue(barHeight > 0);
        assertEquals(barHeight, a.mMarginArea.getHeight());
        for (String domain : new String[] {"http://gree-dev.net/", "http://gree-apps.net/"}) {
            String cookie = CookieManager.getInstance().getCookie(domain);
            assertTrue(cookie, cookie.contains("sid=abc") && cookie.contains("lang=ja"));
        }

        assertTrue(web(a).getJavascriptInterface("landApp") != null);
        assertTrue(web(a).getJavascriptInterface("landSound") instanceof SoundManager);
        // The Adjust bridge is the default instance, bound to this web view and this application.
        assertSame(AdjustBridge.getDefaultInstance(), web(a).getJavascriptInterface("AdjustBridge"));
        assertSame(a.mWebView, AdjustBridge.getDefaultInstance().webView);
        assertSame(a.getApplication(), AdjustBridge.getDefaultInstance().application);
        assertEquals("app112conversion", last(AdManager.getInstance().sentConversionTags));
        AdvSmaad smaad = last(AdvSmaad.sent);
        // The last Smaad entry must belong to this activity and carry the check flag.
        assertTrue(smaad.activity == a && smaad.check);

        // The reward SDK version cookie is set asynchronously, so the test waits for it before
        // counting reward sends.
        await(() -> CookieManager.getInstance().getCookie(PF).contains("GreeRewardSDKVersion=standin-1.0"));
        assertEquals(rewards + 1, GreeRewardAction.sent.size());
        // Exactly one new reward send, with these arguments in this order.
        assertArrayEquals(new Object[] {1120, "app112_install", 0, "greeapp112://"}, last(GreeRewardAction.sent));
    }

    static <T> T last(java.util.List<T> list) {
        // Throws on an empty list, which fails the test.
        return list.get(list.size() - 1);
    }

    @Test
    public void resumeReloadsTheStartPageOnlyAfterMoreThanThePauseInterval() throws Exception {
        ActivityController<MainActivity> controller = launch();
        MainActivity a = controller.get();
        a.mWebView.loadUrl(PF + "app/112/event");

        controller.pause();
        // A pause of almost no time keeps the page the user was on.
        controller.resume();
        assertEquals(PF + "app/112/event", web(a).getLastLoadedUrl());

        controller.pause();
        Field pauseTime = MainActivity.class.getDeclaredField("mPauseTime");
        pauseTime.setAccessible(true);
        // Moving the stored pause time 300001 ms back, just past 300000 ms, makes resume load the
        // start page again.
        pauseTime.setLong(a, pauseTime.getLong(a) - 300001);
        controller.resume();
        assertEquals(PF + "?app_id=112", web(a).getLastLoadedUrl());
    }

    @Test
    public void topBarShowsProgressWhileLoadingAndGoesBackAndReloads() throws Exception {
        MainActivity a = launch().get();
        WebViewClient client = web(a).getWebViewClient();
        View progress = a.findViewById(R.id.progressBar);
        View reload = a.findViewById(R.id.imageButtonReload);
        View back = a.findViewById(R.id.imageButtonBack);

        // While a page loads, progress shows in place of reload; once it finishes they swap. Back
        // stays disabled with no history.
        client.onPageStarted(a.mWebView, PF, null);
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertEquals(View.INVISIBLE, reload.getVisibility());
        client.onPageFinished(a.mWebView, PF);
        assertEquals(View.INVISIBLE, progress.getVisibility());
        assertEquals(View.VISIBLE, reload.getVisibility());
        assertFalse(back.isEnabled());

        a.mWebView.loadUrl(PF + "app/112/shop");
        history(a, PF + "?app_id=112", PF + "app/112/shop");
        client.onPageStarted(a.mWebView, PF + "app/112/shop", null);
        // After a load error, reload stays visible, and back is enabled because two history
        // entries exist.
        client.onReceivedError(a.mWebView, -2, "host lookup", PF + "app/112/shop");
        assertEquals(View.VISIBLE, reload.getVisibility());
        assertTrue(back.isEnabled());

        back.performClick();
        reload.performClick();
        // Each button calls the web view exactly once.
        assertEquals(1, web(a).getGoBackInvocations());
        assertEquals(1, web(a).getReloadInvocations());
    }

    @Test
    public void bottomBarShortcutsLoadTheirPages() throws Exception {
        MainActivity a = launch().get();
        String[] urls = a.getResources().getStringArray(R.array.url_string_array);
        // Buttons are listed in the same order as url_string_array, so button i loads urls[i].
        int[] buttons = {R.id.imageButtonURL1, R.id.imageButtonURL2, R.id.imageButtonURL3,
                R.id.imageButtonURL4, R.id.imageButtonURL5, R.id.imageButtonURL6};
        for (int i = 0; i < buttons.length; i++) {
            a.findViewById(buttons[i]).performClick();
            assertEquals(urls[i], web(a).getLastLoadedUrl());
        }
    }

    @Test
    public void platformMenuButtonOpensThePopupWhoseButtonsCloseItAndOpenTheirScreens() throws Exception {
        MainActivity a = launch().get();
        // History is pushed so back would otherwise be enabled, letting the popup's disabling be
        // observed.
        history(a, PF + "?app_id=112", PF + "app/112/home");
        View popup = a.findViewById(R.id.popupGreeLayout);
        View menu = a.findViewById(R.id.imageButtonHome);
        View back = a.findViewById(R.id.imageButtonBack);
        View reload = a.findViewById(R.id.imageButtonReload);
        assertEquals(View.GONE, popup.getVisibility());

        menu.performClick();
        assertEquals(View.VISIBLE, popup.getVisibility());
        // The open popup disables back and reload, and a page finishing does not re-enable back.
        assertFalse(back.isEnabled() || reload.isEnabled());
        web(a).getWebViewClient().onPageFinished(a.mWebView, PF + "app/112/home");
        assertFalse(back.isEnabled());
        a.findViewById(R.id.imageButtonGreeReturn).performClick();
        assertEquals(View.GONE, popup.getVisibility());
        // The return button closes the popup and re-enables both.
        assertTrue(back.isEnabled() && reload.isEnabled());

        Object[][] pages = {{R.id.imageButtonCommunity, "community"}, {R.id.imageButtonSetting, "setting"},
                {R.id.imageButtonVersion, "version"}, {R.id.imageButtonPolicy, "policy"},
                {R.id.imageButtonHelp, "help"}, {R.id.imageButtonPaymentHistory, "payment/history"}};
        for (Object[] page : pages) {
            menu.performClick();
            a.findViewById((Integer) page[0]).performClick();
            // Each menu page loads PF plus its path and the app id, closes the popup and
            // re-enables navigation.
            assertEquals(PF + page[1] + "?app_id=112", web(a).getLastLoadedUrl());
            assertEquals(View.GONE, popup.getVisibility());
            assertTrue(back.isEnabled() && reload.isEnabled());
        }

        Object[][] screens = {{R.id.imageButtonDeposit, PurchaseActivity.class},
                {R.id.imageButtonDepositHistory, PurchaseHistoryActivity.class}};
        for (Object[] screen : screens) {
            menu.performClick();
            a.findViewById((Integer) screen[0]).performClick();
            // The two deposit buttons start their activities instead of loading a page, passing
            // the SDK version and app id as extras.
            Intent started = shadowOf(a).getNextStartedActivity();
            assertEquals(((Class<?>) screen[1]).getName(), started.getComponent().getClassName());
            assertEquals("1.1.1", started.getStringExtra("sdk_version"));
            assertEquals("112", started.getStringExtra("app_id"));
            assertEquals(View.GONE, popup.getVisibility());
            assertTrue(back.isEnabled() && reload.isEnabled());
        }
    }
}
