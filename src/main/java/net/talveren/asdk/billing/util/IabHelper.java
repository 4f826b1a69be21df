/*
 * Every store call goes through mService, which only the connection made in startSetup sets, and
 * checkService turns its absence into an IabException with IABHELPER_NOT_SET_UP. Each outcome, the
 * store's own codes and this class's negative codes alike, reaches a listener as an IabResult; the
 * synchronous helpers carry it inside an IabException. Inventory and consume requests run on a
 * fresh thread each and post their results through mHandler to the main looper. A purchase keeps
 * its request code and listener between launchPurchaseFlow and handleActivityResult, so the host
 * activity must forward its onActivityResult. dispose sets mDisposed, unbinds and clears this
 * state.
 */
package net.talveren.asdk.billing.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import java.util.ArrayList;

import net.talveren.asdk.core.GLog;

import org.json.JSONException;

import com.android.vending.billing.IInAppBillingService;

/**
 * In-app billing client: binds the store app's billing service (API version 3, managed "inapp"
 * products) and runs setup, inventory queries, the purchase flow and consumption through it.
 * Listeners are called on the main thread. No signature is checked here: the purchase's JSON and
 * signature go to the server, which verifies them at commit.
 */
public class IabHelper {
    private static final String TAG = "IabHelper";

    /** The store app's billing service, bound by this action within the store's package. */
    private static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    private static final String STORE_PACKAGE = "com.android.vending";

    /**
     * Passed as the API version to every service call below.
     */
    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE_INAPP = "inapp";

    // Response codes of the store's billing service.
    static final int BILLING_RESPONSE_RESULT_OK = 0;
    /**
     * Also reported when bindService fails or asInterface gives no interface, not only when the
     * store says so.
     */
    private static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    // IabHelper's own codes.
    private static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    /**
     * These codes are negative, so a listener can tell them from the store's response codes, where
     * 0 is OK.
     */
    private static final int IABHELPER_BAD_RESPONSE = -1002;
    private static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    private static final int IABHELPER_USER_CANCELLED = -1005;
    private static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
    private static final int IABHELPER_MISSING_TOKEN = -1007;
    /**
     * Thrown by checkService before setup has connected, after dispose, or after the service
     * disconnects.
     */
    private static final int IABHELPER_NOT_SET_UP = -1008;

    // Keys of the service's bundles and of the purchase screen's result.
    private static final String RESPONSE_CODE = "RESPONSE_CODE";
    private static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
    private static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    private static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
    private static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    private static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    private static final String RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST";
    private static final String GET_SKU_DETAILS_ITEM_LIST = "ITEM_ID_LIST";

    /**
     * Gives the package name sent with each service call, and binds and unbinds the service.
     */
    private final Context mContext;
    /**
     * Bound to the main looper, so runnables posted from the worker threads run on the main
     * thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private ServiceConnection mServiceConn;
    /**
     * Volatile: the connection callbacks write it on the main thread, and the worker threads read
     * it in checkService.
     */
    private volatile IInAppBillingService mService;
    /**
     * Read by the connection and by the posted inventory result, so a late answer after dispose
     * goes nowhere.
     */
    private volatile boolean mDisposed = false;

    /** The request code and listener of the purchase flow now running, if any. */
    private int mRequestCode;
    /**
     * Null means no purchase flow is waiting for a result. A second launch overwrites both fields,
     * so the first flow's result would then be ignored.
     */
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    /**
     * Note the argument order: purchase first, then result, unlike the purchase listener.
     */
    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public IabHelper(Context context) {
        mContext = context;
    }

    /**
     * Binds the store's billing service and checks that it supports in-app products. The listener
     * hears once: when the service has answered, or at once when it cannot be bound.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // A connection that arrives after dispose is ignored, and the setup listener is
                // not called.
                if (mDisposed) return;
                GLog.d(TAG, "Billing service connected: " + name);
                // asInterface gives null for a null binder; that case is reported as billing
                // unavailable below.
                mService = IInAppBillingService.Stub.asInterface(service);
                IabResult result;
                if (mService == null) {
                    result = new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable.");
                } else {
                    try {
                        int response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
                        // The store's answer becomes the result code unchanged, so any non-zero
                        // code (for example 3) reaches the listener as a failure.
                        result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
                                ? "Setup successful." : "In-app billing not supported.");
                    } catch (RemoteException e) {
                        result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing.");
                    }
                }
                listener.onIabSetupFinished(result);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                GLog.d(TAG, "Billing service disconnected.");
                // Later calls then fail in checkService with IABHELPER_NOT_SET_UP.
                mService = null;
            }
        };

        // Explicit: only the store app's service may answer.
        Intent serviceIntent = new Intent(BIND_ACTION).setPackage(STORE_PACKAGE);
        boolean bound;
        try {
            // Binding can fail by returning false or by throwing SecurityException; both lead to
            // the same unavailable result.
            bound = mContext.bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE);
        } catch (SecurityException e) {
            GLog.printStackTrace(TAG, e);
            bound = false;
        }
        if (bound) {
            // The connection is kept only when bound, so dispose unbinds only a binding that
            // exists.
            mServiceConn = connection;
        } else {
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."));
        }
    }

    /**
     * Unbinds the service. Setup, inventory and purchase listeners hear nothing afterwards.
     */
    public void dispose() {
        // Set before unbinding, so callbacks already on their way see it.
        mDisposed = true;
        if (mServiceConn != null) {
            mContext.unbindService(mServiceConn);
        }
        mServiceConn = null;
        mService = null;
        mPurchaseListener = null;
    }

    /**
     * Asks the store for the purchases it still holds, off the calling thread.
     */
    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        new Thread(new Runnable() {
            public void run() {
                // Stays OK unless queryPurchases throws; then the exception's result replaces it
                // and the inventory stays null.
                IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
                Inventory inventory = null;
                try {
                    inventory = queryPurchases();
                } catch (IabException e) {
                    result = e.getResult();
                }
                final IabResult finalResult = result;
                final Inventory finalInventory = inventory;
                mHandler.post(new Runnable() {
                    public void run() {
                        // A result posted before dispose but run after it is dropped.
                        if (!mDisposed) listener.onQueryInventoryFinished(finalResult, finalInventory);
                    }
                });
            }
        }, "IabHelper inventory").start();
    }

    private Inventory queryPurchases() throws IabException {
        IInAppBillingService service = checkService();
        try {
            // The null continuation token asks for the first page only, and no further page is
            // requested.
            Bundle owned = service.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, null);
            int response = owned.getInt(RESPONSE_CODE);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                throw new IabException(new IabResult(response, "Error querying owned items."));
            }
            ArrayList<String> data = owned.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
            ArrayList<String> signatures = owned.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
            // Index i pairs data with its signature, so the lists must be the same length; for
            // example 3 data entries and 2 signatures give IABHELPER_BAD_RESPONSE.
            if (data == null || signatures == null || data.size() != signatures.size()) {
                throw new IabException(new IabResult(IABHELPER_BAD_RESPONSE, "Bad owned items list."));
            }
            Inventory inventory = new Inventory();
            for (int i = 0; i < data.size(); i++) {
                // Every owned item is wrapped; one unparsable entry fails the whole query with
                // IABHELPER_BAD_RESPONSE.
                inventory.addPurchase(new Purchase(ITEM_TYPE_INAPP, data.get(i), signatures.get(i)));
            }
            return inventory;
        } catch (RemoteException e) {
            throw new IabException(new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while querying owned items."));
        } catch (JSONException e) {
            throw new IabException(new IabResult(IABHELPER_BAD_RESPONSE, "Bad purchase data."));
        }
    }

    /**
     * Starts the store's purchase screen for the product. Its result comes back to the activity's
     * onActivityResult, which passes it to handleActivityResult, and from there to the listener.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
            OnIabPurchaseFinishedListener listener, String payload) {
        try {
            IInAppBillingService service = checkService();
            // The store keeps the payload with the purchase and returns it inside the purchase
            // data.
            Bundle buyIntentBundle = service.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, payload);
            int response = buyIntentBundle.getInt(RESPONSE_CODE);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item."), null);
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
            // The flow is stored only once the store has given a buy intent, so a refused request
            // leaves no pending listener.
            mRequestCode = requestCode;
            mPurchaseListener = listener;
            // The fill-in intent is empty and no flags are changed; the store screen's result
            // comes back with requestCode.
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (IabException e) {
            listener.onIabPurchaseFinished(e.getResult(), null);
        } catch (RemoteException e) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while starting purchase flow."), null);
        } catch (IntentSender.SendIntentException e) {
            // The intent was stored as pending but never sent, so the pending listener is cleared
            // before reporting.
            mPurchaseListener = null;
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
        }
    }

    /**
     * Takes the purchase screen's result. Returns false for a request code that is not the
     * running purchase flow's.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // A foreign request code, or no pending flow, returns false so the activity can handle the
        // result itself.
        if (requestCode != mRequestCode || mPurchaseListener == null) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // Cleared before the listener runs, so a repeated result is ignored and the listener may
        // start a new flow.
        mPurchaseListener = null;

        // A cancel is checked first, so it is reported as the user's choice even without data.
        if (resultCode == Activity.RESULT_CANCELED) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
        } else if (resultCode != Activity.RESULT_OK || data == null) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response."), null);
        } else {
            // A missing response code counts as OK; then only the presence of data and signature
            // decides.
            int response = data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
            String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
            String signature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                listener.onIabPurchaseFinished(new IabResult(response, "Problem purchasing item."), null);
            } else if (purchaseData == null || signature == null) {
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Purchase data missing."), null);
            } else {
                try {
                    Purchase purchase = new Purchase(ITEM_TYPE_INAPP, purchaseData, signature);
                    listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success."), purchase);
                } catch (JSONException e) {
                    listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Bad purchase data."), null);
                }
            }
        }
        return true;
    }

    /**
     * Consumes the purchase at the store, off the calling thread, so that it can be bought again.
     * The listener hears on the main thread.
     */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        new Thread(new Runnable() {
            public void run() {
                IabResult result;
                try {
                    result = consume(purchase);
                } catch (IabException e) {
                    result = e.getResult();
                }
                final IabResult finalResult = result;
                mHandler.post(new Runnable() {
                    public void run() {
                        // This post is not gated by mDisposed, so the consume listener can run
                        // after dispose.
                        listener.onConsumeFinished(purchase, finalResult);
                    }
                });
            }
        }, "IabHelper consume").start();
    }

    private IabResult consume(Purchase purchase) throws IabException {
        IInAppBillingService service = checkService();
        String token = purchase.getToken();
        // An empty token fails without calling the store.
        if (token.length() == 0) {
            return new IabResult(IABHELPER_MISSING_TOKEN, "Purchase has no token: " + purchase.getSku());
        }
        try {
            int response = service.consumePurchase(API_VERSION, mContext.getPackageName(), token);
            // A store error is returned as a result rather than thrown, so consumeAsync passes it
            // on as it is.
            return new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
                    ? "Consumed " + purchase.getSku() : "Error consuming " + purchase.getSku());
        } catch (RemoteException e) {
            return new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while consuming " + purchase.getSku());
        }
    }

    /**
     * The store's description of one product, or null when the store does not know it.
     */
    public SkuDetails getSkuDetails(String sku) throws IabException {
        IInAppBillingService service = checkService();
        Bundle query = new Bundle();
        ArrayList<String> skuList = new ArrayList<String>();
        // The query asks for just this one product id.
        skuList.add(sku);
        query.putStringArrayList(GET_SKU_DETAILS_ITEM_LIST, skuList);
        try {
            Bundle details = service.getSkuDetails(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, query);
            int response = details.getInt(RESPONSE_CODE);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                throw new IabException(new IabResult(response, "Error querying product details."));
            }
            ArrayList<String> list = details.getStringArrayList(RESPONSE_GET_SKU_DETAILS_LIST);
            if (list != null) {
                for (String json : list) {
                    SkuDetails skuDetails = new SkuDetails(json);
                    // The first entry whose id matches is returned; entries for other ids are
                    // skipped.
                    if (sku.equals(skuDetails.getSku())) return skuDetails;
                }
            }
            // Also reached when the bundle has no details list.
            return null;
        } catch (RemoteException e) {
            throw new IabException(new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while querying product details."));
        } catch (JSONException e) {
            throw new IabException(new IabResult(IABHELPER_BAD_RESPONSE, "Bad product details."));
        }
    }

    private IInAppBillingService checkService() throws IabException {
        // Read once into a local, so a disconnect on another thread cannot null it between the
        // check and the call.
        IInAppBillingService service = mService;
        if (service == null) {
            throw new IabException(new IabResult(IABHELPER_NOT_SET_UP, "In-app billing is not set up or disposed."));
        }
        return service;
    }
}
