// Stand-in for the store app's in-app billing service and its purchase screen.
package com.android.vending.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The store's billing service with a small catalogue. It answers UNPAID: its purchase screen
 * comes back cancelled, as when the user does not pay; nothing here switches that (only a test
 * may set sPaid, by reflection). Purchases it sells are held until consumed. It signs nothing (there is no store
 * key): a purchase's signature is empty.
 *
 * The host binds it where the phone binds the store's service:
 * shadowOf(application).setComponentNameAndServiceForBindService(COMPONENT, binder(application)).
 * The purchase screen is started by the BUY_INTENT it hands out; the host runs that screen and
 * passes its result to the caller's onActivityResult, as the phone's system would.
 */
public final class BillingServiceStandIn extends IInAppBillingService.Stub {

    /** The store's billing service, as the system names it to the app that binds it. */
    public static final ComponentName COMPONENT =
            new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService");

    /** Product id, title, price (in dollars). Ids starting "coin." are the platform's coins. */
    public static final String[][] CATALOGUE = {
            {"greeapp112.gem100", "100 Gems", "0.99"},
            {"greeapp112.gem550", "550 Gems", "4.99"},
            {"coin.100", "100 Coins", "0.99"},
    };

    private static final int OK = 0;
    private static final int USER_CANCELED = 1;
    private static final int BILLING_UNAVAILABLE = 3;
    private static final int ITEM_UNAVAILABLE = 4;
    private static final int ITEM_ALREADY_OWNED = 7;
    private static final int ITEM_NOT_OWNED = 8;

    private static volatile boolean sPaid = false;
    private static int sOrderCount = 0;
    /** Purchases not yet consumed: token to purchase JSON, in order of purchase. */
    private static final Map<String, String> sOwned = new LinkedHashMap<String, String>();

    private final Context mContext;

    private BillingServiceStandIn(Context context) {
        mContext = context;
    }

    /** The service's binder; its purchase screen is started from the given context's package. */
    public static IBinder binder(Context context) {
        return new BillingServiceStandIn(context);
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return (apiVersion >= 3 && "inapp".equals(type)) ? OK : BILLING_UNAVAILABLE;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<String>();
        ArrayList<String> ids = skusBundle.getStringArrayList("ITEM_ID_LIST");
        for (String[] product : CATALOGUE) {
            if (ids != null && ids.contains(product[0])) {
                details.add("{\"productId\":" + JSONObject.quote(product[0]) + ",\"type\":\"inapp\",\"price\":\"$"
                        + product[2] + "\",\"title\":" + JSONObject.quote(product[1]) + "}");
            }
        }
        Bundle bundle = response(OK);
        bundle.putStringArrayList("DETAILS_LIST", details);
        return bundle;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        if (find(sku) == null) return response(ITEM_UNAVAILABLE);
        synchronized (sOwned) {
            for (String json : sOwned.values()) {
                if (sku.equals(productIdOf(json))) return response(ITEM_ALREADY_OWNED);
            }
        }
        Intent screen = new Intent(mContext, PurchaseScreen.class)
                .putExtra("packageName", packageName)
                .putExtra("sku", sku)
                .putExtra("developerPayload", developerPayload);
        Bundle bundle = response(OK);
        bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, 0, screen,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        return bundle;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> data = new ArrayList<String>();
        ArrayList<String> signatures = new ArrayList<String>();
        synchronized (sOwned) {
            for (String json : sOwned.values()) {
                data.add(json);
                signatures.add("");
            }
        }
        Bundle bundle = response(OK);
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return bundle;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        synchronized (sOwned) {
            return sOwned.remove(purchaseToken) != null ? OK : ITEM_NOT_OWNED;
        }
    }

    private static String[] find(String sku) {
        for (String[] product : CATALOGUE) {
            if (product[0].equals(sku)) return product;
        }
        return null;
    }

    private static String productIdOf(String purchaseJson) {
        try {
            return new JSONObject(purchaseJson).getString("productId");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Bundle response(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }

    /** Sells the product when the user pays: the purchase's JSON, or null when unpaid. */
    private static String sell(String packageName, String sku, String developerPayload) {
        if (!sPaid) return null;
        synchronized (sOwned) {
            int n = ++sOrderCount;
            String token = "token." + System.currentTimeMillis() + "." + n;
            try {
                JSONObject purchase = new JSONObject()
                        .put("orderId", "order." + System.currentTimeMillis() + "." + n)
                        .put("packageName", packageName)
                        .put("productId", sku)
                        .put("purchaseTime", System.currentTimeMillis())
                        .put("purchaseState", 0)
                        .put("developerPayload", developerPayload)
                        .put("purchaseToken", token);
                sOwned.put(token, purchase.toString());
                return purchase.toString();
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * The store's purchase screen: the user pays (paid) or backs out (unpaid), and the screen
     * finishes with the result the app's onActivityResult receives.
     */
    public static class PurchaseScreen extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            Intent request = getIntent();
            String json = sell(request.getStringExtra("packageName"), request.getStringExtra("sku"),
                    request.getStringExtra("developerPayload"));
            Intent result = new Intent();
            if (json == null) {
                result.putExtra("RESPONSE_CODE", USER_CANCELED);
                setResult(RESULT_CANCELED, result);
            } else {
                result.putExtra("RESPONSE_CODE", OK);
                result.putExtra("INAPP_PURCHASE_DATA", json);
                result.putExtra("INAPP_DATA_SIGNATURE", "");
                setResult(RESULT_OK, result);
            }
            finish();
        }
    }
}
