/*
 * Covers the deposit flow opened from the popup's Deposit button. The coin shop dialog loads SHOP,
 * and purchase links are fed to the app's own web view client through link(). storeScreen then
 * runs the store's purchase screen and returns its result to the activity, and the outcome is read
 * from alerts, stored order states, the store's held purchases and the requests the local server
 * received. coinShop is static and is remembered by shopShown, which link() depends on, so
 * shopShown must succeed before any link is followed. tearDown resets it, turns the store back to
 * unpaid and consumes what the store holds.
 */
package net.talveren.asdk.billing;

import static net.talveren.asdk.billing.BillingHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.webkit.WebView;
import android.widget.TextView;

import com.android.vending.billing.BillingServiceStandIn;

import java.util.List;

import jp.talveren.android.pf.greeapp112.MainActivity;
import jp.talveren.android.pf.greeapp112.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/** Deposit: the coin shop, a purchase and resending, from the Deposit button. */
@RunWith(RobolectricTestRunner.class)
public class DepositTest {

    /**
     * The exact URL the coin shop must load when no coins are to be consumed; a consume_coin value
     * is appended to it.
     */
    static final String SHOP = "http://pf-sb.acme.example/wallet/deposit?platform=android&src_app_id=112";

    @After
    public void tearDown() throws Exception {
        // Both the dialog and the paid flag are static, so they would otherwise carry into the
        // next test.
        coinShop = null;
        BillingHost.setPaid(false);
        clearStore();
    }

    static PurchaseActivity deposit(MainActivity main) {
        return open(main, R.id.imageButtonDeposit, PurchaseActivity.class).get();
    }

    /** The coin shop last shown. */
    static PurchaseDialog coinShop;

    /**
     * The latest PurchaseDialog is remembered, so link() still reaches the shop while an alert is
     * the newest dialog. The method is true only while the shop is showing and has loaded SHOP.
     */
    static boolean shopShown() {
        if (dialog() instanceof PurchaseDialog) coinShop = (PurchaseDialog) dialog();
        return coinShop != null && coinShop.isShowing() && SHOP.equals(shadowOf(coinShop.getWebView()).getLastLoadedUrl());
    }

    /**
     * The URL goes to the client the app set on the shop's web view, as a page navigation would;
     * true means the app took it over.
     */
    static boolean link(String url) {
        WebView web = coinShop.getWebView();
        return shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
    }

    static int requests(String path) {
        return StandInServer.received(path).size();
    }

    /**
     * The body of the newest request to that path.
     */
    static String lastBody(String path) {
        List<StandInServer.Request> r = StandInServer.received(path);
        return r.get(r.size() - 1).body;
    }

    static AlertDialog alert() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** An alert other than the progress shows. */
    static boolean alerted() {
        // ProgressDialog is an AlertDialog too, so it is excluded here.
        return alert() != null && alert().isShowing() && !(alert() instanceof ProgressDialog);
    }

    /**
     * The idle lets the work started by the click run before the next check.
     */
    static void press(AlertDialog d, int button) {
        d.getButton(button).performClick();
        idle();
    }

    static String message(AlertDialog d) {
        return String.valueOf(shadowOf(d).getMessage());
    }

    @Test
    public void depositButtonOpensTheCoinShop() throws Exception {
        int lists = requests("/api/rest/productlist");
        PurchaseActivity shop = deposit(start());
        await(DepositTest::shopShown);
        assertTrue(shopShown());
        assertFalse(shop.isFinishing());
        // The product list fetch runs after the shop opens, so the test waits for one request
        // beyond the earlier count and checks that it is a GET.
        await(() -> requests("/api/rest/productlist") > lists);
        assertEquals("GET", StandInServer.received("/api/rest/productlist").get(lists).method);
    }

    @Test
    public void callerChecksAndCoinsToConsume() throws Exception {
        MainActivity main = start();
        // An SDK version of 0.9 makes the activity finish at once, with a toast naming 1.1.1.
        Intent intent = new Intent(main, PurchaseActivity.class).putExtra("sdk_version", "0.9").putExtra("app_id", "112");
        PurchaseActivity wrong = BillingHost.start(PurchaseActivity.class, intent).get();
        assertTrue(wrong.isFinishing());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("1.1.1"));

        // With the right version but an empty app_id, an alert shows instead, and the activity
        // only finishes after its OK.
        intent.putExtra("sdk_version", "1.1.1").putExtra("app_id", "");
        PurchaseActivity bad = BillingHost.start(PurchaseActivity.class, intent).get();
        assertEquals(text("gree_billing_intent_error_message"), message(alert()));
        assertFalse(bad.isFinishing());
        press(alert(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(bad.isFinishing());

        // A consume_coin of 50 ends up as "&consume_coin=50" on SHOP.
        intent.putExtra("app_id", "112").putExtra("consume_coin", 50L);
        BillingHost.start(PurchaseActivity.class, intent);
        await(() -> dialog() instanceof PurchaseDialog);
        assertEquals(SHOP + "&consume_coin=50", shadowOf(((PurchaseDialog) dialog()).getWebView()).getLastLoadedUrl());
    }

    @Test
    public void unpaidPurchaseComesBackCancelledAndUnlocks() throws Exception {
        PurchaseActivity shop = deposit(start());
        await(DepositTest::shopShown);
        int unlocks = requests("/api/rest/transactionlock");
        // The app handles the link and keeps the progress dialog up while the store flow runs.
        assertTrue(link("greeapp112://purchase?product_id=greeapp112.gem100"));
        assertTrue(shop.isShowingProgressDialog());

        // storeScreen returns the request code that the purchase flow was started with.
        assertEquals(370, storeScreen(shop));
        await(() -> !shop.isShowingProgressDialog());
        // The unpaid result leads to exactly one request to transactionlock, a DELETE, and the
        // progress dialog closes.
        assertEquals(unlocks + 1, requests("/api/rest/transactionlock"));
        assertEquals("DELETE", StandInServer.received("/api/rest/transactionlock").get(unlocks).method);
        assertFalse(shop.isShowingProgressDialog());
    }

    @Test
    public void paidPurchaseIsStoredCommittedConsumedAndCompleted() throws Exception {
        PurchaseActivity shop = deposit(start());
        await(DepositTest::shopShown);
        int events = requests("/api/rest/taskevent");
        // The store is set to paid before the link, because the purchase screen reads the flag
        // when it is created.
        BillingHost.setPaid(true);
        link("greeapp112://purchase?product_id=greeapp112.gem550");
        storeScreen(shop);
        // The alert and the task event can come in either order, so the test waits for both.
        await(() -> alerted() && requests("/api/rest/taskevent") > events);

        assertEquals(text("gree_purchase_complete_title"), shadowOf(alert()).getTitle().toString());
        // The commit body carries the purchase JSON as a string under "json".
        JSONObject purchase = new JSONObject(new JSONObject(lastBody("/api/rest/commit")).getString("json"));
        assertEquals("greeapp112.gem550", purchase.getString("productId"));
        assertTrue(purchase.getString("developerPayload").contains(userId()));
        String orderId = purchase.getString("orderId");
        await(() -> text("gree_order_state_complete").equals(state(orderId)));
        assertEquals(text("gree_order_state_complete"), state(orderId));
        // The store holds nothing afterwards, so the commit also consumed the purchase.
        assertTrue(store().getPurchases(3, app().getPackageName(), "inapp", null)
                .getStringArrayList("INAPP_PURCHASE_DATA_LIST").isEmpty());
        // The shop page is reloaded exactly once after the purchase.
        assertEquals(1, shadowOf(coinShop.getWebView()).getReloadInvocations());
        JSONObject event = new JSONObject(lastBody("/api/rest/taskevent"));
        assertEquals(13, event.getInt("event"));
        assertEquals("$4.99", event.getJSONObject("params").getString("price"));
    }

    @Test
    public void purchaseLinkRules() throws Exception {
        MainActivity main = start();
        PurchaseActivity shop = deposit(main);
        await(DepositTest::shopShown);
        int unlocks = requests("/api/rest/transactionlock");

        // A coin product: its alert, whose OK unlocks.
        assertTrue(link("greeapp112://purchase?product_id=coin.100"));
        assertEquals(text("gree_billing_gree_coin_id_error"), message(alert()));
        press(alert(), DialogInterface.BUTTON_POSITIVE);
        await(() -> requests("/api/rest/transactionlock") > unlocks);
        assertEquals(unlocks + 1, requests("/api/rest/transactionlock"));

        // No product id: nothing. A second link while one runs: ignored.
        assertTrue(link("greeapp112://purchase"));
        assertFalse(shop.isShowingProgressDialog());
        // The second link comes while the first flow runs and is dropped, so after one store
        // screen no further activity has been started.
        assertTrue(link("greeapp112://purchase?product_id=greeapp112.gem100"));
        assertTrue(link("greeapp112://purchase?product_id=greeapp112.gem550"));
        storeScreen(shop);
        assertNull(shadowOf(app()).getNextStartedActivity());
        await(() -> !shop.isShowingProgressDialog());

        // History link: the shop closes, the history opens.
        assertTrue(link("greeapp112://wallet-deposit-history"));
        idle();
        assertFalse(coinShop.isShowing());
        assertTrue(shop.isFinishing());
        assertEquals(PurchaseHistoryActivity.class.getName(),
                shadowOf(app()).getNextStartedActivity().getComponent().getClassName());

        // A user id that is not valid: the alert, whose OK leads to sign-in again.
        PurchaseActivity again = deposit(main);
        await(DepositTest::shopShown);
        // An empty stored user id makes the next purchase fail its user check. The alert's OK
        // finishes the activity and starts BillingSetupActivity.
        app().getSharedPreferences("Gree", 0).edit().putString("userid", "").commit();
        link("greeapp112://purchase?product_id=greeapp112.gem100");
        assertEquals(text("gree_check_user_id_failed_message"), message(alert()));
        press(alert(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(again.isFinishing());
        assertEquals(BillingSetupActivity.class.getName(),
                shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void heldPurchasesAreResentOneAtATimeThenTheShopOpens() throws Exception {
        MainActivity main = start();
        // Three purchases are left held at the store; only the coin one also has a stored row, in
        // the sending state.
        String first = new JSONObject(paidAtStore("greeapp112.gem100")).getString("orderId");
        String second = new JSONObject(paidAtStore("greeapp112.gem550")).getString("orderId");
        String coin = new JSONObject(paidAtStore("coin.100")).getString("orderId");
        storeOrder(coin, "coin.100", "100 Coins", text("gree_order_state_sending"), 1, userId());
        int commits = requests("/api/rest/commit");

        // Opening the deposit resends the two gem purchases, one commit each, in the order paid.
        // The coin purchase is never committed and is marked with the coin purchase state. The
        // completion alert shows before the shop, and its OK opens the shop.
        deposit(main);
        await(DepositTest::alerted);
        assertEquals(text("gree_alert_resend_uncommitted_order_completed_message"), message(alert()));
        List<StandInServer.Request> sent = StandInServer.received("/api/rest/commit");
        assertEquals(commits + 2, sent.size());
        assertTrue(sent.get(commits).body.contains(first));
        assertTrue(sent.get(commits + 1).body.contains(second));
        assertEquals(text("gree_order_state_gree_coin_purchase"), state(coin));

        press(alert(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(shopShown());
    }

    @Test
    public void aFailedResendShowsTheErrorDialogAndCheckOnlyReportsByBroadcast() throws Exception {
        MainActivity main = start();
        // Stored as sending, but the store no longer holds it: the commit's consume fails.
        storeOrder("lost1", "greeapp112.gem100", "100 Gems", text("gree_order_state_sending"), 5, userId());
        deposit(main);
        await(DepositTest::alerted);
        AlertDialog error = alert();
        assertEquals(text("gree_button_retry_commit_order"), error.getButton(DialogInterface.BUTTON_POSITIVE).getText());
        // The error message holds a link to the deposit history. The positive button retries, and
        // the negative one, pressed next, dismisses.
        URLSpan[] links = ((Spanned) ((TextView) shadowOf(error).getView()).getText()).getSpans(0, 1000, URLSpan.class);
        assertEquals("greeapp112://wallet-deposit-history", links[0].getURL());
        press(error, DialogInterface.BUTTON_NEGATIVE);

        Intent check = new Intent(main, PurchaseActivity.class).putExtra("sdk_version", "1.1.1")
                .putExtra("app_id", "112").putExtra("check_uncommitted_order_only", true);
        // This wait lets the failed resend finish rewriting the row before the check-only run
        // reads the stored orders.
        await(() -> !text("gree_order_state_sending").equals(state("lost1")));
        // In check-only mode, no shop opens: the activity finishes and reports only by a broadcast
        // with that type and an uncommitted_order_state of 0.
        PurchaseActivity checking = BillingHost.start(PurchaseActivity.class, check).get();
        await(checking::isFinishing);
        List<Intent> broadcasts = shadowOf(app()).getBroadcastIntents();
        Intent outcome = broadcasts.get(broadcasts.size() - 1);
        assertEquals("GREEApp/CheckUncommittedOrder", outcome.getType());
        assertEquals(0, outcome.getIntExtra("uncommitted_order_state", -1));
    }
}
