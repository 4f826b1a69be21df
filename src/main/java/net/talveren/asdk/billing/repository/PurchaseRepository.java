/*
 * Connects billing flows to PurchaseDatabase, turning purchase events and server results into
 * stored order rows with localized state text. Apart from the test entry point
 * storeOrderInformationImpl, database reads and writes run under the PurchaseDatabase class lock.
 * Each one opens the connection, runs one operation and closes it again. New orders are written on
 * a background thread, later commit and consume results rewrite their state, and readers get
 * uncompleted or status-matched purchases back as Purchase objects. It also caches SkuDetails by
 * product id in memory and passes receipt commits and transaction-lock deletion on to their server
 * requests.
 */
package net.talveren.asdk.billing.repository;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.talveren.asdk.billing.api.Commit;
import net.talveren.asdk.billing.api.ProductList;
import net.talveren.asdk.billing.api.TransactionLock;
import net.talveren.asdk.billing.model.PurchaseHistoryItem;
import net.talveren.asdk.billing.model.PurchaseStatus;
import net.talveren.asdk.billing.util.BillingChecker;
import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.RR;
import net.talveren.asdk.core.request.OnResponseCallback;

public class PurchaseRepository {

    private static String TAG = "PurchaseRepository";

    private Context appContext;
    private PurchaseDatabase db;
    /**
     * In-memory only. A later put for the same product id replaces the earlier details.
     */
    private HashMap<String, SkuDetails> skuDetailsHashMap = new HashMap<>();

    public PurchaseRepository(@NonNull Context context, @NonNull PurchaseDatabase db) {
        this.appContext = context;
        this.db = db;
    }

    void getProductListStart(@NonNull ProductList.UpdateListener listener) {
        // The listener is registered before the request starts.
        ProductList.addListener(listener);
        ProductList.requestUntilSuccess(true);
    }

    void putSkuDetails(@NonNull String productId, @NonNull SkuDetails skuDetails) {
        skuDetailsHashMap.put(productId, skuDetails);
    }

    @Nullable
    SkuDetails getSkuDetails(@NonNull String productId) {
        return skuDetailsHashMap.get(productId);
    }

    /**
     * After this, db and appContext are null, so any later call that uses them throws
     * NullPointerException; this must be the last call.
     */
    void close() {
        db.close();
        db = null;
        appContext = null;
    }

    @VisibleForTesting
    void storeOrderInformationImpl(Purchase purchase) {
        db.openWritable();

        // The receipt row goes first because its generated id links the order row to it; if that
        // insert fails, -1 is stored as the link and queryJSONRow later finds no receipt.
        long id = db.insertJSON(purchase.getOriginalJson(), purchase.getSignature());

        // A PURCHASED receipt is stored in the sending state, which isUncompletedOrder treats as
        // uncompleted until a commit result replaces it.
        db.insertOrder(
                purchase.getOrderId(),
                BillingChecker.getSku(purchase),
                ProductList.getName(BillingChecker.getSku(purchase)),
                getOrderState(PurchaseStatus.fromReceiptOriginState(purchase.getOriginalJson())),
                purchase.getPurchaseTime(),
                id
        );
        db.close();
    }

    void storeOrderInformation(Purchase purchase) {
        GLog.d(TAG, "storeOrderInformation : " + purchase.getOrderId());

        // Returns before the row is written. The thread waits for the class lock, so it also waits
        // for any caller that still holds it, such as storeOrderInformationIfNeed.
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (PurchaseDatabase.class) {
                    storeOrderInformationImpl(purchase);
                }
            }
        }).start();
    }

    @NonNull
    private String getString(@NonNull String id) {
        return appContext.getString(RR.string(id));
    }

    @NonNull
    @VisibleForTesting
    String getOrderState(@NonNull PurchaseStatus purchaseStatus) {
        // PURCHASED, PENDING and PENDING_CANCELED each map to their own text. Any other status
        // gets the cancelled text followed by its ordinal, so a status with ordinal 4 gives that
        // text plus "(4)".
        return purchaseStatus == PurchaseStatus.PURCHASED ? getString("gree_order_state_sending") :
                purchaseStatus == PurchaseStatus.PENDING ? getString("gree_order_state_pending") :
                purchaseStatus == PurchaseStatus.PENDING_CANCELED ? getString("gree_order_state_pending_canceled") :
                        getString("gree_order_state_cancelled") + "(" + purchaseStatus.ordinal() + ")";
    }

    /**
     * Only PURCHASED and PENDING receipts use the commit result: 0 gives complete_sync, -1
     * complete_sync plus the order id, -2 cancelled plus "(J)", and -3 connection_error. Other
     * codes are logged and change nothing. Any other status stores the cancelled text with its
     * ordinal.
     */
    void updatePurchaseStatusCommitted(Purchase purchase, int result) {
        String statusString;
        PurchaseStatus status = PurchaseStatus.fromReceiptOriginState(purchase.getOriginalJson());

        if (status == PurchaseStatus.PURCHASED || status == PurchaseStatus.PENDING) {
            switch (result) {
                case 0:
                    // A PENDING purchase with result 0 leaves its stored state as it was.
                    if (status != PurchaseStatus.PURCHASED) {
                        return;
                    }
                    statusString = getString("gree_order_state_complete_sync");
                    break;
                case -1:
                    statusString = getString("gree_order_state_complete_sync") + "(" + purchase.getOrderId() + ")";
                    break;
                case -2:
                    statusString = getString("gree_order_state_cancelled") + "(J)";
                    break;
                case -3:
                    // Connection_error is one of the states isUncompletedOrder accepts, so the
                    // order comes back from getUncompletedLocalPaymentPurchase.
                    statusString = getString("gree_order_state_connection_error");
                    break;
                default:
                    GLog.w(TAG, "illegal commit status: " + result);
                    return;
            }
        } else {
            statusString = getString("gree_order_state_cancelled") + "(" + status.ordinal() + ")";
        }

        updatePurchaseStatusStringIntoDB(purchase.getOrderId(), statusString);
    }

    void updatePurchaseStatusConsumed(@NonNull Purchase purchase, int result) {
        String statusString;

        // Result -2 leaves the state unchanged. Any other result stores complete, and -1 also
        // appends the order id.
        if (result == -2) {
            return;
        } else {
            statusString = getString("gree_order_state_complete");
            if (result == -1) {
                statusString = statusString + "(" + purchase.getOrderId() + ")";
            }
        }

        updatePurchaseStatusStringIntoDB(purchase.getOrderId(), statusString);
    }

    @VisibleForTesting
    void updatePurchaseStatusStringIntoDB(String orderId, String statusString){
        synchronized (PurchaseDatabase.class) {
            db.openWritable();
            db.updatePurchaseState(orderId, statusString);
            db.close();
        }
    }



    /**
     * Returns true when a background write has been started. The order row may not exist yet when
     * this returns.
     */
    boolean storeOrderInformationIfNeed(@NonNull Purchase purchase) {
        GLog.d(TAG, "storeOrderInformationIfNeed : " + purchase.getOrderId());

        boolean stored;

        synchronized (PurchaseDatabase.class) {
            db.openReadable();
            Purchase result = db.queryOrderHistoryItem(purchase.getOrderId());
            db.close();
            // A null result also covers a missing receipt row or a rejected receipt, so such
            // orders are stored again and replace their old rows.
            if (result == null) {
                storeOrderInformation(purchase);
                stored = true;
            } else {
                stored = false;
            }
        }

        return stored;
    }

    @NonNull
    List<Purchase> getLocalPaymentPurchaseList(List<Purchase> purchaseList) {

        // Works on a copy, so the caller's list is left unchanged.
        List<Purchase> purchases = new ArrayList<>(purchaseList);

        // Walking from the end keeps the indices of entries not yet visited valid after each
        // removal.
        for (int i = purchases.size() - 1; i >= 0; i--) {
            if (BillingChecker.isGreeCoinPurchase(purchases.get(i))) {
                String orderId = purchases.remove(i).getOrderId();
                updateGreeCoinPurchaseState(orderId);
            }
        }
        return purchases;
    }

    private void updateGreeCoinPurchaseState(String orderId) {

        synchronized (PurchaseDatabase.class) {
            db.openWritable();
            db.updatePurchaseState(orderId, getString("gree_order_state_gree_coin_purchase"));
            db.close();
        }
    }


    List<Purchase> getUncompletedLocalPaymentPurchase() {
        List<Purchase> purchases;

        synchronized (PurchaseDatabase.class){
            db.openReadable();
            purchases = db.getUncompletedLocalPaymentPurchase();
            db.close();
        }

        return purchases;
    }

    List<Purchase> getPurchasesWithStatus(PurchaseStatus status) {
        List<Purchase> purchases;

        synchronized (PurchaseDatabase.class) {
            db.openReadable();
            purchases = db.getPurchasesWithStatusString(getOrderState(status));
            db.close();
        }

        return purchases;
    }

    void updateOrderStatus(String orderId, PurchaseStatus status) {
        updatePurchaseStatusStringIntoDB(orderId, getOrderState(status));
    }

    public boolean getPurchaseHistories(@NonNull ArrayList<PurchaseHistoryItem> purchaseHistoryItems, int offset, int limit, @Nullable String[] selectionArgs) {
        synchronized (PurchaseDatabase.class) {
            db.openReadable();
            boolean hasNext = db.queryOrderHistoryItemOrderByTimeStamp(purchaseHistoryItems, offset, limit, selectionArgs);
            db.close();
            return hasNext;
        }
    }

    void commitReceipt(@NonNull final Purchase purchase, @NonNull final Commit.CommitListener responseListener) {

        Commit commit = new Commit();

        // The server's result code is passed on as the commit result, so codes 0 to -3 update the
        // stored state before the caller's listener runs.
        commit.request(purchase, new Commit.CommitListener() {
            @Override
            public void onSuccess(int code, String body) {
                updatePurchaseStatusCommitted(purchase, code);
                responseListener.onSuccess(code, body);
            }

            @Override
            public void onFailure(int code, Map<String, List<String>> headers, String body) {
                GLog.d(TAG, "response code: " + code + ", body: " + body);

                // A failure reported with HTTP 200 is recorded as -3 (connection error), keeping
                // the order uncompleted. Other failure codes leave the stored state unchanged.
                if (code == 200) {
                    updatePurchaseStatusCommitted(purchase, -3);
                }
                responseListener.onFailure(code, headers, body);
            }
        });
    }

    /**
     * A null listener is allowed; the delete request is still sent and its result is ignored.
     */
    void deleteTransactionLock(@Nullable final TransactionLockListener responseListener) {
        GLog.d(TAG, "Purchase was canceled by user. Unlock the transaction");

        TransactionLock transactionLock = new TransactionLock();
        transactionLock.delete(new OnResponseCallback<String>() {
            @Override
            public void onSuccess(int status, Map<String, List<String>> headers, String response) {
                if (responseListener != null) {
                    responseListener.onSuccess();
                }
            }

            @Override
            public void onFailure(int status, Map<String, List<String>> headers, String response) {
                if (responseListener != null) {
                    responseListener.onFailure();
                }
            }
        });
    }

    public interface TransactionLockListener {
        void onSuccess();

        void onFailure();
    }

}
