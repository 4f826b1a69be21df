/*
 * Drives the deposit history opened from the popup menu, over orders written straight into
 * PurchaseDatabase. openHistory starts the app, waits for the history dialog and wraps its web
 * view in a Browser. It then finishes the page load by hand, which makes the app run its page
 * scripts; those are read back as localize, hideCollation, one appendItem per order and
 * updateSeeMore. The page's own calls are imitated through the GreeCommand JavaScript interface,
 * and back presses go to the dialog. The four fields are filled by openHistory, or by the quotes
 * test directly, and are shared by the helpers.
 */
package net.talveren.asdk.billing;

import static net.talveren.asdk.billing.BillingHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContextWrapper;
import android.content.res.Resources;
import android.view.KeyEvent;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import jp.talveren.android.pf.greeapp112.R;
import net.talveren.asdk.core.ui.GreeWebView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/** Deposit history, from the popup's Deposit history button, over orders stored earlier. */
@RunWith(RobolectricTestRunner.class)
public class DepositHistoryTest {

    /**
     * The activity is kept so that tearDown can destroy it, and so that the contact test can start
     * the next screen from it.
     */
    private ActivityController<PurchaseHistoryActivity> screen;
    private PurchaseHistoryDialog dialog;
    private GreeWebView web;
    private Browser browser;

    @After
    public void tearDown() {
        // screen stays null when a test builds the dialog itself without opening the activity.
        if (screen != null) screen.destroy();
    }

    /** Opens the history, lets the page load and returns the scripts the app ran in it. */
    private List<String> openHistory() throws Exception {
        // The dialog is shown asynchronously, so the test waits until the newest dialog is the
        // history dialog and is showing.
        screen = open(start(), R.id.imageButtonDepositHistory, PurchaseHistoryActivity.class);
        await(() -> dialog() instanceof PurchaseHistoryDialog && dialog().isShowing());
        dialog = (PurchaseHistoryDialog) dialog();
        web = dialog.getWebView();
        browser = new Browser(web);
        // The page arrives through loadDataWithBaseURL. Finishing its base URL by hand is what
        // makes the app run its scripts, because Robolectric never finishes a load itself.
        ShadowWebView.LoadDataWithBaseURL page = shadowOf(web).getLastLoadDataWithBaseURL();
        assertTrue(page.data.contains("function appendItem(item)"));
        browser.onPageFinished(web, page.baseUrl);
        return browser.take();
    }

    /** The ids of the appended orders, in order. */
    private static List<String> items(List<String> scripts) {
        // Only appendItem calls count. The id is cut from their leading object, for example
        // appendItem({'id':'o12',...}) gives "o12".
        List<String> ids = new ArrayList<>();
        for (String s : scripts) {
            if (s.startsWith("appendItem(")) ids.add(s.replaceFirst("^appendItem\\(\\{'id':'([^']*)'.*$", "$1"));
        }
        return ids;
    }

    /**
     * The command is sent exactly as the page's script would send it through the bridge the app
     * registered.
     */
    private void command(String name, String params) {
        ((GreeWebView.Command) shadowOf(web).getJavascriptInterface("GreeCommand")).send(name, params);
    }

    /** Own orders o1..o12 (o12 newest) with two of another user among them, all complete. */
    private static void twelveOwnOrders() {
        // Times are 1000·i, so o12 is newest at 12000. x1 (2500) and x2 (11500) fall among them
        // but belong to user 777 and must be skipped.
        for (int i = 1; i <= 12; i++) {
            storeOrder("o" + i, "greeapp112.gem100", "100 Gems", text("gree_order_state_complete"), 1000L * i, userId());
        }
        storeOrder("x1", "greeapp112.gem100", "100 Gems", text("gree_order_state_complete"), 2500, "777");
        storeOrder("x2", "greeapp112.gem100", "100 Gems", text("gree_order_state_complete"), 11500, "777");
    }

    @Test
    public void historyListsTheFirstTenOwnOrdersNewestFirst() throws Exception {
        start();
        twelveOwnOrders();
        List<String> scripts = openHistory();
        assertEquals(android.view.View.VISIBLE, web.getVisibility());
        assertTrue(scripts.get(0).startsWith("localize({") && scripts.get(0).contains(text("gree_billing_history_subtitle")));
        // Scripts run in a fixed order: localize first, then hideCollation, then the items from
        // index 2 on.
        assertEquals("hideCollation()", scripts.get(1));
        assertEquals(List.of("o12", "o11", "o10", "o9", "o8", "o7", "o6", "o5", "o4", "o3"), items(scripts));
        String item = scripts.get(2);
        assertTrue(item.contains("'title':'100 Gems'") && item.contains("'status':'Complete'")
                && item.contains("'button-title':'Contact'"));
        // The arguments follow the lists traced in these tests: items listed so far, page size,
        // and whether more remain. With 12 own orders that gives (10, 10, true); after see more,
        // (12, 10, false); with none, (0, 10, false).
        assertEquals("updateSeeMore(10, 10, true)", scripts.get(scripts.size() - 1));
    }

    @Test
    public void withoutOwnOrdersTheNoHistoryTextShows() throws Exception {
        start();
        storeOrder("x1", "greeapp112.gem100", "100 Gems", text("gree_order_state_complete"), 1, "777");
        List<String> scripts = openHistory();
        assertEquals(List.of(), items(scripts));
        assertEquals("updateSeeMore(0, 10, false)", scripts.get(scripts.size() - 2));
        assertTrue(scripts.get(scripts.size() - 1).startsWith("document.getElementById(\"container\").innerHTML=")
                && scripts.get(scripts.size() - 1).contains(text("gree_billing_history_no_history").replace(".", "\\u002e")));
    }

    @Test
    public void seeMoreAppendsTheNextOwnOrders() throws Exception {
        start();
        twelveOwnOrders();
        openHistory();
        // Offset 10 skips the ten already listed, so only o2 and o1 remain.
        command("see_more", "{\"offset\":10,\"limit\":10}");
        List<String> scripts = browser.take();
        assertEquals(List.of("o2", "o1"), items(scripts));
        assertEquals("updateSeeMore(12, 10, false)", scripts.get(scripts.size() - 1));
    }

    @Test
    public void anOrderWithoutANameShowsItsProductIdUntilTheProductListNamesIt() throws Exception {
        start();
        storeOrder("n1", "greeapp112.gem550", null, text("gree_order_state_complete"), 1, userId());
        List<String> scripts = openHistory();
        // Until the product list answers, the title is the product id with its dot escaped. Once
        // the name arrives, the item is appended again with "550 Gems" and the name is written to
        // its row.
        assertTrue(scripts.get(2).contains("'title':'greeapp112\\u002egem550'"));
        await(() -> browser.scripts.stream().anyMatch(s -> s.contains("'title':'550 Gems'")));
        assertTrue(items(browser.take()).contains("n1"));
        PurchaseDatabase db = new PurchaseDatabase(app());
        android.database.Cursor c = db.queryAllOrderHistoryItem();
        c.moveToFirst();
        assertEquals("550 Gems", c.getString(PurchaseDatabase.PRODUCT_NAME_INDEX));
        c.close();
        db.close();
    }

    @Test
    public void contactPostsTheOrdersReceiptToTheHelpPage() throws Exception {
        start();
        storeOrder("c1", "greeapp112.gem100", "100 Gems", text("gree_order_state_sending"), 1, userId());
        openHistory();
        // Posts are recorded only from here on, so this must come before the command.
        browser.recordPosts(web);
        command("contact_for_deposit", "{\"id\":\"c1\"}");
        // Each record is "url body", so splitting at the first space separates the two.
        String[] post = browser.posts.get(0).split(" ", 2);
        assertEquals("http://pf-sb.acme.example/help/contact?platform=android", post[0]);
        assertTrue(post[1].startsWith("rnt_type=6,69&payment_receiptdata="));
        // The receipt follows "data=" URL-encoded, and it carries the JSON, signature and token
        // written by storeOrder (sig-c1, t-c1).
        String receipt = URLDecoder.decode(post[1].substring(post[1].indexOf("data=") + 5), "UTF-8");
        assertTrue(receipt.contains("\"orderId\":\"c1\"") && receipt.contains("sig-c1") && receipt.contains("t-c1"));

        // Opened for an order (a commit error's link): the contact form, not the history.
        PurchaseHistoryActivity.launch(screen.get(), "c1");
        screen.destroy();
        screen = BillingHost.start(PurchaseHistoryActivity.class, shadowOf(screen.get()).getNextStartedActivity());
        assertNotSame(dialog, dialog());
        assertEquals(text("gree_billing_contact_title"), shadowOf(dialog()).getTitle().toString());
    }

    @Test
    public void backWalksBackReloadsTheHistoryAndThenCloses() throws Exception {
        start();
        openHistory();
        String help = "http://pf-sb.acme.example/help/contact?platform=android";
        // Two help pages are pushed, the second one newest.
        shadowOf(web).pushEntryToHistory(help);
        shadowOf(web).pushEntryToHistory(help + "&page=2");
        ShadowWebView.LoadDataWithBaseURL first = shadowOf(web).getLastLoadDataWithBaseURL();

        // The first back steps to the previous help page. The second reloads the history page as
        // new data and clears the web history; take discards the scripts of that reload. The third
        // back closes the dialog and finishes the activity.
        back();
        assertEquals(help, web.getUrl());
        back();
        assertNotSame(first, shadowOf(web).getLastLoadDataWithBaseURL());
        assertTrue(shadowOf(web).wasClearHistoryCalled());
        browser.take();
        assertTrue(dialog.isShowing());
        back();
        assertFalse(dialog.isShowing());
        assertTrue(screen.get().isFinishing());
    }

    @Test
    public void backOnTheHistoryPageReachedFromAHelpPageCloses() throws Exception {
        start();
        openHistory();
        shadowOf(web).pushEntryToHistory("http://pf-sb.acme.example/help/contact?platform=android");
        // The history page is now newest, with a help page behind it, and back from there closes
        // instead of returning to the help page.
        shadowOf(web).pushEntryToHistory(shadowOf(web).getLastLoadDataWithBaseURL().baseUrl);
        back();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void quotesInTheTextsStayInsideThePageScripts() throws Exception {
        start();
        Resources r = app().getResources();
        // Every string lookup answers text holding an apostrophe and double quotes. No page script
        // may then contain the raw "It's", so each text must be escaped where it is placed in a
        // quoted script literal.
        Resources translated = new Resources(r.getAssets(), r.getDisplayMetrics(), r.getConfiguration()) {
            @Override public String getString(int id) { return "It's \"new\""; }
        };
        // The dialog is built directly over the changed resources, without the activity.
        dialog = new PurchaseHistoryDialog(new ContextWrapper(app()) {
            @Override public Resources getResources() { return translated; }
        }, null);
        dialog.show();
        web = dialog.getWebView();
        browser = new Browser(web);
        browser.onPageFinished(web, shadowOf(web).getLastLoadDataWithBaseURL().baseUrl);
        for (String script : browser.take()) assertFalse(script, script.contains("It's"));
    }

    /**
     * A full press needs both down and up. The idle lets the work they post run before the test
     * checks anything.
     */
    private void back() {
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
    }
}
