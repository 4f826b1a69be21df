/*
 * Stand-in for the platform's billing API: the commit of a store receipt (status 0 for a new
 * order, -1 for an order committed before, -2 for a body that is not JSON), the product list (the
 * store stand-in's catalogue) and the user's transaction lock (DELETE).
 */
package standin;

import com.android.vending.billing.BillingServiceStandIn;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Billing endpoints of the stand-in server (see StandInServer).
 */
final class BillingEndpoints {

    /** Every receipt committed ({"json", "signature"}), by the order id inside its purchase JSON. */
    private static final Map<String, JSONObject> receipts = new LinkedHashMap<>();

    static void register() {
        // POST {"json": <purchase JSON>, "signature"}: status 0 for a new order, -1 for an order
        // committed before, -2 for a body (or purchase) that is not JSON.
        StandInServer.on("/api/rest/commit", request -> {
            String orderId;
            JSONObject receipt;
            try {
                receipt = new JSONObject(request.body);
                orderId = new JSONObject(receipt.getString("json")).getString("orderId");
            } catch (JSONException e) {
                return StandInServer.Reply.json(200, "{\"status\":-2}");
            }
            synchronized (receipts) {
                if (receipts.containsKey(orderId)) {
                    return StandInServer.Reply.json(200, "{\"status\":-1}");
                }
                receipts.put(orderId, receipt);
            }
            return StandInServer.Reply.json(200, "{\"status\":0}");
        });
        // GET: the products the store sells for this application.
        StandInServer.on("/api/rest/productlist", request -> {
            JSONArray products = new JSONArray();
            try {
                for (String[] product : BillingServiceStandIn.CATALOGUE) {
                    products.put(new JSONObject()
                            .put("productId", product[0])
                            .put("displayName", product[1])
                            .put("totalPrice", Double.parseDouble(product[2])));
                }
                return StandInServer.Reply.json(200, new JSONObject().put("products", products).toString());
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        });
        // DELETE releases the user's lock on a running transaction; there is nothing else to do.
        StandInServer.on("/api/rest/transactionlock", request -> {
            if (!request.method.equals("DELETE")) {
                return StandInServer.Reply.json(405, "{\"status\":-1,\"error\":\"DELETE only\"}");
            }
            return StandInServer.Reply.json(200, "{\"status\":0}");
        });
    }
}
