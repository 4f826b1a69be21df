// Stand-in for the store app's in-app billing service interface (the one its AIDL file declares).
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * The calls the app makes on the store's billing service (API version 3). Bundles carry
 * RESPONSE_CODE (0 OK, 1 user cancelled, 3 billing unavailable, 4 item unavailable, 7 item
 * already owned, 8 item not owned) and the data named at each call.
 */
public interface IInAppBillingService extends IInterface {

    /** 0 when the API version and item type are supported. */
    int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

    /** skusBundle's ITEM_ID_LIST in, DETAILS_LIST (JSON strings) out. */
    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

    /** BUY_INTENT: a PendingIntent of the store's purchase screen. */
    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

    /** INAPP_PURCHASE_DATA_LIST and INAPP_DATA_SIGNATURE_LIST: the purchases not yet consumed. */
    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

    /** Consumes the purchase of that token so that its product can be bought again. */
    int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

    /**
     * The service side, a Binder. asInterface gives the service of a binder in this process.
     */
    abstract class Stub extends Binder implements IInAppBillingService {
        private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** The service behind the binder, or null for a null or foreign binder. */
        public static IInAppBillingService asInterface(IBinder obj) {
            if (obj == null) return null;
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            return (local instanceof IInAppBillingService) ? (IInAppBillingService) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
