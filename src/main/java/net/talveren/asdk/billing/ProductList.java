/*
 * Caches a product list fetched by GET from the product list endpoint and answers name and price
 * lookups by product ID. requestUntilSuccess hands BillingResource.repeat a callable that sends a
 * request only when an OAuth access token exists. Each parsed reply replaces the cached list and
 * removes any pending nameless IDs that it contains. Update listeners are called when at least one
 * such ID was resolved. The cache and both lists are static, so all callers share them.
 */
package net.talveren.asdk.billing;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import net.talveren.asdk.core.GLog;
import net.talveren.android.tracker.core.Container;
import net.talveren.asdk.core.auth.IAuthorizer;
import net.talveren.asdk.core.request.JsonClient;
import net.talveren.asdk.core.request.OnResponseCallback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static cache of the product list. IDs whose display name is unknown are queued in
 * sNamelessProductIds until a fetched list contains them, and then the update listeners are called.
 */
public class ProductList {

    private static final String TAG = "ProductList";

    /**
     * Guarded by synchronizing on the list itself; it holds each pending ID once.
     */
    private static final ArrayList<String> sNamelessProductIds = new ArrayList<String>();

    /**
     * Also locked explicitly in notifyUpdate, because iterating a synchronized list needs the
     * lock.
     */
    private static List<UpdateListener> sListeners = Collections
            .synchronizedList(new ArrayList<UpdateListener>());

    /**
     * Null until the first successful fetch; lookups return null until then.
     */
    private static Response sProductList = null;

    public interface UpdateListener {

        public void onUpdate();
    }

    public static class Product {

        public String mDisplayName;

        public double mTotalPrice;

        public String mProductId;
    }

    public static class Response {

        /**
         * Stays empty when the reply has no "products" array.
         */
        public Product[] mProducts = new Product[0];

        /**
         * A null string throws JSONException. A missing "products" array leaves mProducts empty. A
         * missing displayName or productId becomes null, and a missing totalPrice becomes 0.
         */
        public static Response fromJson(String json) throws JSONException {
            Response response = new Response();

            if (json == null) {
                throw new JSONException("parameter is null.");
            }

            JSONObject root = new JSONObject(json);
            JSONArray products = root.optJSONArray("products");

            if (products != null) {
                response.mProducts = new Product[products.length()];
                for (int i = 0; i < products.length(); ++i) {
                    response.mProducts[i] = new Product();
                    JSONObject product = products.optJSONObject(i);
                    // optString with a null fallback lets getName tell a missing name apart from
                    // an empty one.
                    response.mProducts[i].mDisplayName = product.optString("displayName", null);
                    response.mProducts[i].mTotalPrice = product.optDouble(
                            "totalPrice", 0);
                    response.mProducts[i].mProductId = product.optString("productId", null);
                }
            }

            return response;
        }
    }

    /**
     * Returns null for a null ID, for a list that is not loaded yet or for an unknown ID; a
     * product with no displayName also gives null.
     */
    public static String getName(String productId) {
        Product p = getProduct(productId);
        if (p == null) {
            return null;
        }
        return p.mDisplayName;
    }

    public static String getPrice(String productId) {
        Product p = getProduct(productId);
        if (p == null) {
            return null;
        }
        // Formats with String.valueOf, so 120 becomes "120.0" and a missing totalPrice becomes
        // "0.0".
        return String.valueOf(p.mTotalPrice);
    }

    /**
     * Linear search that returns the first product whose ID matches.
     */
    private static Product getProduct(String productId) {
        if (productId != null) {
            if (sProductList == null) {
                return null;
            }

            for (Product p : sProductList.mProducts) {
                if (productId.equals(p.mProductId)) {
                    return p;
                }
            }
        }
        return null;
    }

    public static void requestUntilSuccess() {
        BillingResource.repeat(new Callable<Boolean>() {

            // Kept as a field so the response callback can set it; it is reset on every call.
            private boolean mSucceeded = false;

            @Override
            public Boolean call() throws Exception {
                mSucceeded = false;

                IAuthorizer auth = (IAuthorizer) Container.get(IAuthorizer.class);
                if (!auth.hasOAuthAccessToken()) {
                    // Without a token no request is sent and the round reports false.
                    return false;
                }

                JsonClient client = new JsonClient();

                // Request method 0 (GET)
                client.http(BillingUrl.getProductListUrl(), 0, null,
                        true, new OnResponseCallback<String>() {

                            @Override
                            public void onSuccess(int responseCode, Map<String, List<String>> header,
                                    String response) {

                                List<String> namelessInProductList = new ArrayList<String>();

                                try {
                                    Response productList = Response.fromJson(response);
                                    if (productList != null) {
                                        mSucceeded = true;
                                        sProductList = productList;
                                        // Example: with pending [a, b] and a list holding a, only
                                        // a is collected and removed, b stays pending, and the
                                        // listeners are called.
                                        synchronized (sNamelessProductIds) {
                                            for (String productId : sNamelessProductIds) {
                                                for (Product p : productList.mProducts) {
                                                    if (productId.equals(p.mProductId)) {
                                                        namelessInProductList.add(productId);
                                                    }
                                                }
                                            }

                                            // Removal happens after the scan, so the list is not
                                            // changed while it is being iterated.
                                            for (String productId : namelessInProductList) {
                                                sNamelessProductIds.remove(productId);
                                            }
                                        }
                                        // Listeners are called only when at least one pending ID
                                        // was resolved, and outside the sNamelessProductIds lock.
                                        if (!namelessInProductList.isEmpty()) {
                                            notifyUpdate();
                                        }
                                        return;
                                    }
                                } catch (JSONException e) {
                                    GLog.printStackTrace(TAG, e);
                                }
                            }

                            // mSucceeded stays false, so this round reports no success.
                            @Override
                            public void onFailure(int responseCode,
                                    Map<String, List<String>> header, String response) {
                                // Nothing to do
                            }
                        });

                // True only when the list was parsed and no pending ID is left; in the example
                // above, b still pending gives false.
                return mSucceeded && sNamelessProductIds.isEmpty();
            }
        });
    }

    /**
     * An ID that is already pending returns at once without another request; otherwise it is
     * queued and a fetch starts.
     */
    public static void requestUntilSuccess(String productId) {
        synchronized (sNamelessProductIds) {
            if (sNamelessProductIds.contains(productId)) {
                return;
            }
            sNamelessProductIds.add(productId);
        }

        GLog.d(TAG, "request product list to get unknown product name.");
        requestUntilSuccess();
    }

    public static void addListener(UpdateListener listener) {
        sListeners.add(listener);
    }

    public static void removeListener(UpdateListener listener) {
        sListeners.remove(listener);
    }

    private static void notifyUpdate() {
        // Holding the list's lock keeps other threads from adding or removing listeners during the
        // loop.
        synchronized (sListeners) {
            for (UpdateListener listener : sListeners) {
                listener.onUpdate();
            }
        }
    }
}
