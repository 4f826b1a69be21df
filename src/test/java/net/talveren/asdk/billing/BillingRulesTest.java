/*
 * Checks the billing rules against a started app, the bound store service and the local server.
 * Commit is run once per server status, and the order state it stores is read back;
 * UncommittedOrderResender is checked for sending in order and stopping at a failure;
 * PurchaseDatabase is checked for which stored orders count as the user's uncompleted ones;
 * ProductList is checked for fetching only once. Purchases come from paidAtStore and are then
 * reshaped by purchase(). Server traffic is judged against a count taken just before each action,
 * so requests from earlier tests never count. The store is emptied after every test.
 */
package net.talveren.asdk.billing;

import static net.talveren.asdk.billing.BillingHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import net.talveren.asdk.billing.util.IabHelper;
import net.talveren.asdk.billing.util.Purchase;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

/** The rules the deposit and its history rest on. */
@RunWith(RobolectricTestRunner.class)
public class BillingRulesTest {

    /**
     * Paid purchases stay held by the store until consumed; without this, one test's purchases
     * would show up in the next test's getPurchases and resends.
     */
    @After
    public void tearDown() throws Exception {
        clearStore();
    }

    /**
     * Starts the app and binds the store service, then sets the helper up. A failed setup fails
     * the assertion inside the callback. The idle lets that callback run before the helper is
     * used.
     */
    private static IabHelper helper() throws Exception {
        IabHelper helper = new IabHelper(start());
        helper.startSetup(result -> assertTrue(result.isSuccess()));
        idle();
        return helper;
    }

    /** A purchase made of the JSON of one paid at the store, with the given fields changed. */
    private static Purchase purchase(String paidJson, Object... fields) throws Exception {
        // The fields come in name/value pairs, and a null value drops the key. For example,
        // ("orderId", null) removes the order id, and ("purchaseToken", "not-held") replaces the
        // token with one the store does not hold.
        JSONObject json = new JSONObject(paidJson);
        for (int i = 0; i < fields.length; i += 2) {
            if (fields[i + 1] == null) json.remove((String) fields[i]); else json.put((String) fields[i], fields[i + 1]);
        }
        // The signature is empty, so a commit depends only on what the JSON says.
        return new Purchase("inapp", json.toString(), "");
    }

    /**
     * The listener's result is read by the await poll on the test thread, so the field is volatile
     * to make a write from another thread visible there.
     */
    private static final class Outcome implements Commit.CommitListener {
        volatile String result;

        public void onSuccess(int status, String results) {
            result = "success " + status;
        }

        public void onFailure(int responseCode, Map<String, List<String>> header, String response) {
            result = "failure";
        }
    }

    /**
     * The order is stored in the sending state first, so Commit has a row whose state it can
     * rewrite. The method returns "success <status>" or "failure", or null if nothing arrived
     * within await's 10 s.
     */
    private static String commit(Purchase p, IabHelper helper) throws Exception {
        storeOrder(p.getOrderId(), p.getSku(), "Gems", text("gree_order_state_sending"), 1, userId());
        Outcome outcome = new Outcome();
        new Commit(app()).request(p, helper, outcome);
        await(() -> outcome.result != null);
        return outcome.result;
    }

    /**
     * The wait comes before the assertion so that a timeout fails with the expected and actual
     * states, not silently.
     */
    private static void awaitState(String orderId, String expected) throws Exception {
        await(() -> expected.equals(state(orderId)));
        assertEquals(expected, state(orderId));
    }

    @Test
    public void commitHandlesEachStatusAndStoresItsState() throws Exception {
        IabHelper helper = helper();
        String complete = text("gree_order_state_complete");

        // A purchase fresh from the store, committed once, gives status 0 and the plain complete
        // state.
        Purchase fresh = purchase(paidAtStore("greeapp112.gem100"));
        assertEquals("success 0", commit(fresh, helper));
        awaitState(fresh.getOrderId(), complete);

        // Seen before (-1): once committed under the same order id, but not consumed then.
        String held = paidAtStore("greeapp112.gem550");
        // This purchase has the same order id as held but a token the store does not hold. The
        // server records the order, the consume fails, and the listener hears a failure while the
        // row is marked complete-sync.
        Purchase twin = purchase(held, "purchaseToken", "not-held");
        assertEquals("failure", commit(twin, helper));
        awaitState(twin.getOrderId(), text("gree_order_state_complete_sync"));
        Purchase again = purchase(held);
        assertEquals("success -1", commit(again, helper));
        // With status -1, the state is the complete text followed by the order id in brackets, for
        // example "Complete(<orderId>)".
        awaitState(again.getOrderId(), complete + "(" + again.getOrderId() + ")");

        // Not a purchase the server can read (-2): cancelled (J), consumed, never complete.
        Purchase unreadable = purchase(paidAtStore("greeapp112.gem100"), "orderId", null);
        assertEquals("success -2", commit(unreadable, helper));
        awaitState("", text("gree_order_state_cancelled") + "(J)");

        // Not purchased at the store: cancelled with the state code; the consume fails.
        Purchase refunded = purchase(held, "orderId", "refunded1", "purchaseState", 2);
        assertEquals("failure", commit(refunded, helper));
        awaitState("refunded1", text("gree_order_state_cancelled") + "(2)");
        // Only 0, 1 and 2 map to their own states; any other value, such as 3 or -1, falls back to
        // CANCELED.
        assertEquals(PurchaseState.REFUNDED, PurchaseState.valueOf(2));
        assertEquals(PurchaseState.PURCHASED, PurchaseState.valueOf(0));
        assertEquals(PurchaseState.CANCELED, PurchaseState.valueOf(1));
        assertEquals(PurchaseState.CANCELED, PurchaseState.valueOf(3));
        assertEquals(PurchaseState.CANCELED, PurchaseState.valueOf(-1));
    }

    @Test
    public void resenderCommitsInOrderAndStopsAtTheFirstFailure() throws Exception {
        IabHelper helper = helper();
        // a and b come from the same paid JSON. b gets its own order id and a token the store does
        // not hold, so its commit fails and c, which comes after it, must never be sent.
        String paid = paidAtStore("greeapp112.gem100");
        Purchase a = purchase(paid);
        Purchase b = purchase(paid, "orderId", "b-not-held", "purchaseToken", "not-held");
        Purchase c = purchase(paidAtStore("greeapp112.gem550"));
        List<String> heard = new ArrayList<>();
        UncommittedOrderResender.ResendListener listener = new UncommittedOrderResender.ResendListener() {
            public void onSendDepositCompleteEventRequest(String sku) {
                heard.add("event " + sku);
            }

            public void onCompleted() {
                heard.add("completed");
            }

            public void onNotFound() {
                heard.add("not found");
            }

            public void onFailed(Purchase purchase) {
                heard.add("failed " + purchase.getOrderId());
            }
        };
        int commits = StandInServer.received("/api/rest/commit").size();
        new UncommittedOrderResender().execute(app(), helper, Arrays.asList(a, b, c), listener);
        // After the failure, the 300 ms sleep and the idle give a late commit of c or a stray
        // callback time to appear before the exact list is checked.
        await(() -> heard.contains("failed b-not-held"));
        Thread.sleep(300);
        idle();
        // a yields only its deposit event. onCompleted is never heard because the run stops at b.
        assertEquals(Arrays.asList("event greeapp112.gem100", "failed b-not-held"), heard);
        List<StandInServer.Request> sent = StandInServer.received("/api/rest/commit");
        assertEquals(commits + 2, sent.size());
        assertTrue(sent.get(commits).body.contains(a.getOrderId()));
        assertTrue(sent.get(commits + 1).body.contains("b-not-held"));

        heard.clear();
        // These are asserted without any wait, so both answers arrive within execute: a null list
        // gives onNotFound and an empty list gives onCompleted.
        new UncommittedOrderResender().execute(app(), helper, null, listener);
        new UncommittedOrderResender().execute(app(), helper, new ArrayList<>(), listener);
        assertEquals(Arrays.asList("not found", "completed"), heard);
    }

    @Test
    public void uncompletedOrdersAreTheUsersOwnSendingOrFailedLocalPayments() throws Exception {
        start();
        String me = userId();
        PurchaseDatabase empty = new PurchaseDatabase(app());
        // An empty database answers null, not an empty list.
        assertNull(empty.getUncompletedLocalPaymentPurchase());
        empty.close();
        // Only "sending" and "failed" qualify. "done" is already complete-sync, "coin" has a coin
        // product id, "theirs" carries another user's id in its payload, and "lost" points at JSON
        // row -1, so it has no receipt.
        storeOrder("sending", "greeapp112.gem100", "n", text("gree_order_state_sending"), 1, me);
        storeOrder("failed", "greeapp112.gem100", "n", text("gree_order_state_connection_error"), 2, me);
        storeOrder("done", "greeapp112.gem100", "n", text("gree_order_state_complete_sync"), 3, me);
        storeOrder("coin", "coin.100", "n", text("gree_order_state_sending"), 4, me);
        storeOrder("theirs", "greeapp112.gem100", "n", text("gree_order_state_sending"), 5, "777");
        PurchaseDatabase db = new PurchaseDatabase(app());
        db.insertOrder("lost", "greeapp112.gem100", "n", text("gree_order_state_sending"), 6, -1); // its JSON row failed
        List<String> ids = new ArrayList<>();
        for (Purchase p : db.getUncompletedLocalPaymentPurchase()) ids.add(p.getOrderId());
        assertEquals(Arrays.asList("sending", "failed"), ids);
        // The wider query, passed true, counts three of these rows.
        assertEquals(3, db.getUncompletedPurchase(true).size());
        db.close();

        // Own orders: the payload holds the user id; no payload counts as own; old format lists orders.
        assertFalse(PurchaseDatabase.isMyOrder("o1", "{\"orderId\":\"o1\",\"developerPayload\":\"{user 777}\"}"));
        assertTrue(PurchaseDatabase.isMyOrder("o1", "{\"orderId\":\"o1\"}"));
        assertFalse(PurchaseDatabase.isMyOrder("o2", "{\"orderId\":\"o1\"}"));
        assertTrue(PurchaseDatabase.isMyOrder("o2", "{\"orders\":[{\"orderId\":\"o1\"},{\"orderId\":\"o2\",\"developerPayload\":\"" + me + "\"}]}"));
        assertFalse(PurchaseDatabase.isMyOrder("o1", "not json"));
    }

    @Test
    public void productListNamesPendingProductsOnceFetched() throws Exception {
        start();
        // The counter is held in an array so that the lambda can change it.
        int[] updates = {0};
        ProductList.UpdateListener listener = () -> updates[0]++;
        ProductList.addListener(listener);
        try {
            int lists = StandInServer.received("/api/rest/productlist").size();
            // A second request for the same product while the first is still pending must not
            // start another fetch: the result is one request and one update.
            ProductList.requestUntilSuccess("greeapp112.gem550");
            ProductList.requestUntilSuccess("greeapp112.gem550");
            await(() -> updates[0] > 0);
            // The sleep leaves time for a duplicate fetch or update to show up before the counts
            // are checked.
            Thread.sleep(300);
            assertEquals(1, updates[0]);
            assertEquals(lists + 1, StandInServer.received("/api/rest/productlist").size());
            assertEquals("550 Gems", ProductList.getName("greeapp112.gem550"));
            assertEquals("4.99", ProductList.getPrice("greeapp112.gem550"));
            assertNull(ProductList.getName("unknown"));
            // A response with no products gives an empty array, not null.
            assertEquals(0, ProductList.Response.fromJson("{}").mProducts.length);
        } finally {
            ProductList.removeListener(listener);
        }
    }
}
