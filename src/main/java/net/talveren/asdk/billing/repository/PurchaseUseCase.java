/*
 * Carries in-app purchases through the Google Play Billing client. It connects the client, caches
 * SkuDetails in the repository and launches the billing flow; onPurchasesUpdated then moves each
 * purchase through acknowledge, local storage, receipt commit to the server and consume, and
 * reports to the stored PurchaseResultListener. Pending purchases stop after the commit and are
 * reported as pending. resendReceipts recovers unfinished purchases: it merges Play's purchase
 * list with the local cache, acknowledges what still needs it, then hands the receipts to
 * UncommittedOrderResender, which calls back into commit. Only a successful connection callback
 * sets the enabled flag, and purchase, resendReceipts and querySkuDetailsAsync check that flag, so
 * start has to complete first.
 */
package net.talveren.asdk.billing.repository;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.talveren.asdk.billing.api.Commit;
import net.talveren.asdk.billing.api.ProductList;
import net.talveren.asdk.billing.model.PurchaseResult;
import net.talveren.asdk.billing.model.PurchaseStatus;
import net.talveren.asdk.billing.model.ResendResult;
import net.talveren.asdk.billing.model.ResultType;
import net.talveren.asdk.billing.util.Base64Util;
import net.talveren.asdk.billing.util.BillingChecker;
import net.talveren.asdk.billing.util.CallerInfo;
import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.Injector;
import net.talveren.asdk.core.TaskEventDispatcher;

public class PurchaseUseCase implements PurchasesUpdatedListener,
        ProductList.UpdateListener {

    private static String TAG = "PurchaseUseCase";
    /**
     * Becomes true only when the setup callback reports OK. A failed setup, a disconnect or finish
     * clears it.
     */
    private boolean enabled = false;
    /**
     * Built once by start and reused if start runs again; finish sets it to null.
     */
    private BillingClient billingClient = null;
    private PurchaseRepository repository;
    /**
     * Holds the listener of the latest purchase call. Play callbacks carry no reference to the
     * request, so onPurchasesUpdated reports whatever listener is stored when the update arrives.
     */
    private PurchaseResultListener purchaseResultListener = null;
    public static boolean useStaticResponse = false;
    public static String SKU_STATIC_TEST = "android.test.purchased";

    static boolean debugNotStored = false;
    static boolean debugNotCommit = false;
    static boolean debugNotConsume = false;

    /**
     * this flag is true when purchase flow has been started.
     */
    @VisibleForTesting
    boolean inPurchaseFlow = false;

    /**
     * The resend flow may call onNeedResend twice: once for the merged Play and cache list, and
     * again for uncompleted local purchases. onFinished ends the run with a success, notFound or
     * fail result.
     */
    public interface ResendResultListener {
        // call before start resend
        void onNeedResend();
        void onFinished(@NonNull ResendResult result);
    }

    public interface PurchaseResultListener {
        void onFinished(@NonNull PurchaseResult result);
    }

    /**
     * onFailed can still follow onCompleted, because the same listener also receives later service
     * disconnects.
     */
    public interface BillingSetupListener {
        void onCompleted();
        void onFailed();
    }

    public PurchaseUseCase(@NonNull PurchaseRepository repository) {
        this.repository = repository;
    }

    /**
     * Returns early only when a client exists and setup succeeded. Otherwise it reuses or builds
     * the client and starts the connection. Without waiting for the connection, it asks the
     * repository for the product list with this object as the update listener. onUpdate then
     * queries SkuDetails, which only succeeds if enabled has become true by then.
     */
    public void start(@NonNull Context context, @NonNull BillingSetupListener listener) {

        if ((billingClient != null) && isEnabled()) {
            GLog.d(TAG, "PurchaseUseCase is initialized already.");
            return;
        }

        // build the client only once.
        if (billingClient == null) {
            // Registers this object as the receiver of every purchase update.
            // enablePendingPurchases allows PENDING purchases to reach onPurchasesUpdated.
            billingClient = BillingClient.newBuilder(context)
                    .setListener(this)
                    .enablePendingPurchases()
                    .build();
        }

        // connect play billing service
        connectToPlayBillingService(listener);

        // get product list.
        repository.getProductListStart(this);
    }

    /**
     * For UNIT TEST
     * @param billingClient Google Play Billing CLient
     */
    @VisibleForTesting(otherwise = VisibleForTesting.NONE)
    public void setClient(@NonNull BillingClient billingClient) {
        this.billingClient = billingClient;
    }

    /**
     * For UNIT TEST
     * @param listener Purhcase Reuslt Listener
     */
    @VisibleForTesting(otherwise = VisibleForTesting.NONE)
    public void setPurchaseResultListener(@NonNull PurchaseResultListener listener) {
        this.purchaseResultListener = listener;
    }


    /**
     * Runs when the product list is updated. It loads SkuDetails for every product id into the
     * repository cache, then unregisters itself so that later list updates trigger no further
     * queries. If billing is not enabled, the query returns without calling back, so the listener
     * stays registered.
     */
    @Override
    public void onUpdate() {
        querySkuDetailsAsync(ProductList.getProductIdList(), new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(@NonNull BillingResult billingResult,
                                             @Nullable List<SkuDetails> skuDetailsList) {
                GLog.d(TAG, "querySkuDetailAsync done.");
                ProductList.removeListener(PurchaseUseCase.this);
            }
        });
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Closes the repository, clears the fields and ends the connection. Afterwards enabled is
     * false, so purchase and resendReceipts return false.
     */
    public void finish() {
        if ( repository != null ) {
            repository.close();
        }
        this.repository = null;
        this.enabled = false;
        this.purchaseResultListener = null;
        if ( billingClient != null) {
            billingClient.endConnection();
        }
        this.billingClient = null;
    }

    /**
     * The state listener stays attached for the life of the client. A disconnect after a
     * successful setup therefore sets enabled back to false and calls onFailed on the listener
     * given to start.
     */
    private void connectToPlayBillingService(@NonNull BillingSetupListener listener) {
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult result) {
                if (result.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                    GLog.d(TAG, "Setup successful.");
                    enabled = true;
                    listener.onCompleted();
                } else {
                    GLog.e(TAG, "Problem setting up in-app billing:" + result.getDebugMessage());
                    enabled = false;
                    listener.onFailed();
                }
            }
            @Override
            public void onBillingServiceDisconnected() {
                GLog.e(TAG, "[onBillingServiceDisconnected]");
                enabled = false;
                listener.onFailed();
            }
        });
    }

    /**
     * Queries INAPP SKUs only. When the client is null or billing is disabled, it returns without
     * ever calling the listener. Each returned SkuDetails is cached under its SKU before the
     * caller's listener runs, so callers can read the result back through
     * repository.getSkuDetails.
     */
    @VisibleForTesting
    void querySkuDetailsAsync(List<String> productIdList,
                              @NonNull SkuDetailsResponseListener listener) {
        if ((billingClient == null) || !isEnabled()) {
            return;
        }
        GLog.d(TAG, "querySkuDetailsAsync");
        SkuDetailsParams params = SkuDetailsParams.newBuilder()
                .setSkusList(productIdList)
                .setType(BillingClient.SkuType.INAPP)
                .build();
        billingClient.querySkuDetailsAsync(params,
                new SkuDetailsResponseListener() {
                    public void onSkuDetailsResponse(@NonNull BillingResult result,
                                                     @Nullable List<SkuDetails> skuDetailsList) {
                        // ignore, if the client was released or billing is disabled.
                        if ((billingClient == null) || !isEnabled()) {
                            return;
                        }

                        // store obtained SkuDetails objects.
                        if (skuDetailsList != null) {
                            for (SkuDetails sd : skuDetailsList) {
                                repository.putSkuDetails(sd.getSku(), sd);
                            }
                        }
                        listener.onSkuDetailsResponse(result, skuDetailsList);
                    }
                });
    }

    /**
     * Returns false when billing is not ready or when launchBillingFlow fails at once. True means
     * the flow was launched or the SkuDetails lookup is still running; the final outcome arrives
     * later through the listener. Example: the sku is not cached, so the query starts and the
     * method returns true; the query succeeds but Play returns no details for that sku, so the
     * listener gets PurchaseError -103.
     */
    public boolean purchase(@NonNull final Activity activity,
                            @NonNull final String sku,
                            @NonNull final PurchaseResultListener listener) {

        if ((billingClient == null) || !isEnabled()) {
            return false;
        }

        // Stored before anything else, because both the lookup callback and onPurchasesUpdated
        // report to this listener.
        purchaseResultListener = listener;

        // set the flag to indicate the purchase flow is running to differentiate
        // between the purchase flow and the pending payment process.
        inPurchaseFlow = true;

        // try to get SkuDetail from cache.
        SkuDetails skuDetails = repository.getSkuDetails(sku);
        if (skuDetails == null) {
            // get SkuDetails.
            querySkuDetailsAsync(Arrays.asList(sku), new SkuDetailsResponseListener() {
                @Override
                public void onSkuDetailsResponse(@NonNull BillingResult billingResult,
                                                 @Nullable List<SkuDetails> skuDetailsList) {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        // Read from the cache rather than from skuDetailsList, because
                        // querySkuDetailsAsync has already stored every returned entry by SKU.
                        SkuDetails skuDetails = repository.getSkuDetails(sku);

                        if (skuDetails != null) {
                            // launch purchase flow
                            launchPurchaseFlow(activity, skuDetails);

                        } else {
                            listener.onFinished(new PurchaseResult.Builder().error(
                                    ResultType.PurchaseError)
                                    .errorCode(-103).build());
                        }
                    } else {
                        GLog.e(TAG, "querySkuDetailsAsync Failed: "
                                + billingResult.getDebugMessage());
                        // A failed lookup forwards Play's own response code as the error code.
                        listener.onFinished(
                                new PurchaseResult.Builder().error(ResultType.PurchaseError)
                                        .errorCode(billingResult.getResponseCode()).build());
                    }
                }
            });
            return true;
        }
        else {
            // launch purchase flow
            return launchPurchaseFlow(activity, skuDetails);
        }
    }


    /**
     * The caller must already have checked billingClient. The user id and app id are
     * Base64-encoded and attached to the flow params as the account and profile identifiers. An OK
     * result only means the Play purchase screen opened; the purchase itself arrives in
     * onPurchasesUpdated. A non-OK result is logged and returned as false.
     */
    private boolean launchPurchaseFlow(@NonNull Activity activity, @NonNull SkuDetails skuDetails) {

        String obfuscatedAccountId = Base64Util.encodeString(CallerInfo.getUserId());
        String obfuscatedProfileId = Base64Util.encodeString(CallerInfo.getAppId());

        // set SkuDetailes to BillingFlowParams.
        BillingFlowParams purchaseParams = BillingFlowParams.newBuilder()
            .setSkuDetails(skuDetails)
            .setObfuscatedAccountId(obfuscatedAccountId)
            .setObfuscatedProfileId(obfuscatedProfileId)
            .build();

        // launch purchase flow
        BillingResult result = billingClient.launchBillingFlow(activity, purchaseParams);

        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            GLog.d(TAG, "launchBillingFlow was success!");
            return true;
        }
        else {
            GLog.e(TAG, "launchBillingFlow was FAILED! code=["
                + result.getResponseCode() + "]");
            GLog.e(TAG, "debugMessage=" + result.getDebugMessage());
            return false;
        }
    }


    /**
     * Handles Play's result for the purchase screen and for later pending-payment updates.
     * PURCHASED runs acknowledge, then handlePurchase, commit and consume. PENDING skips the
     * acknowledge and goes straight to handlePurchase. Any other state reports -104. Each purchase
     * in the list is handled on its own, so one update can produce several results for the same
     * listener. With no stored listener, purchases in an OK update are not processed here.
     */
    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult,
                                   @Nullable List<Purchase> purchases) {
        if (billingResult.getResponseCode()
                == BillingClient.BillingResponseCode.OK) {
            // An OK result with a null list has nothing to handle, and the listener is not called.
            if (purchases == null) {
                return;
            }

            for (Purchase purchase : purchases) {
                switch (purchase.getPurchaseState()) {
                    case Purchase.PurchaseState.PURCHASED:
                        if (purchaseResultListener != null) {
                            acknowledgePurchase(purchase, purchaseResultListener);
                        }
                        break;
                    case Purchase.PurchaseState.PENDING:
                        if (purchaseResultListener != null) {
                            handlePurchase(purchase, purchaseResultListener);
                        }
                        break;
                    default:
                        GLog.d(TAG, "Purchase status is UNSPECIFIED");
                        if (purchaseResultListener != null) {
                            purchaseResultListener.onFinished(
                                    new PurchaseResult.Builder().error(ResultType.PurchaseError)
                                            .errorCode(-104).build());
                        }
                        break;
                }
            }
        } else if (billingResult.getResponseCode()
                == BillingClient.BillingResponseCode.USER_CANCELED) {

            // unlock the transaction in the pending payment process.
            GLog.d(TAG, "Purchase was canceled by user. Unlock the transaction");
            // Releasing the lock is asynchronous. The cancel is reported only after onSuccess, and
            // -102 is reported if the release fails.
            repository.deleteTransactionLock(new PurchaseRepository.TransactionLockListener() {
                @Override
                public void onSuccess() {
                    // report the cancel once the lock is released.
                    if (purchaseResultListener != null) {
                        purchaseResultListener.onFinished(
                                new PurchaseResult.Builder().cancel().build()
                        );
                    }
                }

                @Override
                public void onFailure() {
                    // report an error when the lock could not be released.
                    if (purchaseResultListener != null) {
                        purchaseResultListener.onFinished(
                                new PurchaseResult.Builder().error(ResultType.PurchaseError)
                                        .errorCode(-102).build()
                        );
                    }
                }
            });
        } else if (billingResult.getResponseCode()
                == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            // An already-owned item reports -106 and releases no lock.
            if (purchaseResultListener != null) {
                purchaseResultListener.onFinished(
                        new PurchaseResult.Builder().error(ResultType.PurchaseError)
                                .errorCode(-106).build());
            }
        } else {
            GLog.e(TAG, "Purchase failed: " + billingResult.getDebugMessage());
            // Any other response code is passed through unchanged as the error code.
            if (purchaseResultListener != null) {
                purchaseResultListener.onFinished(
                        new PurchaseResult.Builder().error(ResultType.PurchaseError)
                                .errorCode(billingResult.getResponseCode()).build());
            }
        }
    }

    /**
     * Only an OK acknowledge lets the purchase continue into handlePurchase with the given
     * listener. A failure reports AcknowledgeError with Play's code to the stored listener field;
     * onPurchasesUpdated passes that same field in as listener.
     */
    @VisibleForTesting
    void acknowledgePurchase(@NonNull Purchase purchase,
                               @NonNull PurchaseResultListener listener) {
        AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchase.getPurchaseToken())
                .build();
        billingClient.acknowledgePurchase(params, new AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    GLog.d(TAG, "Acknowledge successful.");
                    handlePurchase(purchase, listener);
                } else {
                    GLog.e(TAG, "Acknowledge failed: "
                            + billingResult.getDebugMessage());
                    if (purchaseResultListener != null) {
                        purchaseResultListener.onFinished(
                                new PurchaseResult.Builder().error(ResultType.AcknowledgeError)
                                        .errorCode(billingResult.getResponseCode()).build());
                    }
                }
            }
        });
    }

    /**
     * A PURCHASED order is always stored. A PENDING order is stored only if it was not stored
     * before. So a second PENDING update for the same order reports -107 and stops, and its
     * receipt is committed only once. Commit runs only after storage.
     */
    private void handlePurchase(@NonNull final Purchase purchase,
                               @NonNull PurchaseResultListener listener) {

        GLog.d(TAG, "handlePurchase for: " + purchase.getOrderId());

        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            repository.storeOrderInformation(purchase);
        } else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
            // store order information.
            if (!repository.storeOrderInformationIfNeed(purchase)) {
                GLog.d(TAG, "Pending receipt was stored already. Skip handling!!");
                listener.onFinished(
                        new PurchaseResult.Builder().error(ResultType.PurchaseError)
                                .errorCode(-107).build()
                );
                return;
            }
        }

        // validate the receipt with server
        commit(purchase, listener);
    }


    /**
     * Package-private so that UncommittedOrderResender can reuse it for resends. The repository
     * sends the receipt to the server. A PENDING purchase ends with a pending result carrying its
     * sku. Other purchases go on to consume with the server's response code and results. Any
     * commit failure reports CommitError -105; the server code and body are only logged.
     */
    void commit(@NonNull Purchase purchase, @NonNull PurchaseResultListener listener) {

        GLog.d(TAG, "Commit purchase : " + purchase.getOrderId());

        repository.commitReceipt(purchase, new Commit.CommitListener() {
            @Override
            public void onSuccess(int commitResponseCode, String commitResults) {

                if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                    listener.onFinished(new PurchaseResult.Builder()
                            .pending()
                            .sku(BillingChecker.getSku(purchase))
                            .build());
                }
                else {
                    // consume purchase item.
                    consume(purchase, commitResponseCode, commitResults, listener);
                }
            }
            @Override
            public void onFailure(int code, Map<String, List<String>> headers, String body) {
                GLog.d(TAG, "response code: " + code + ", body: " + body);
                listener.onFinished(new PurchaseResult.Builder()
                        .error(ResultType.CommitError)
                        .errorCode(-105)
                        .build());
            }
        });
    }

    /**
     * On OK it marks the local record consumed with the commit code, may send the deposit event,
     * then reports success with the sku, commit code and commit results. A non-OK result reports
     * ConsumeError with Play's code and leaves the local record as it was.
     */
    @VisibleForTesting
    void consume(@NonNull final Purchase purchase,
                 final int commitResponseCode,
                 @Nullable final String commitResults,
                 @NonNull final PurchaseResultListener listener) {

        GLog.d(TAG, "Consume purchase : " + purchase.getOrderId());

        ConsumeParams consumeParams = ConsumeParams.newBuilder()
                .setPurchaseToken(purchase.getPurchaseToken())
                .build();

        billingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(@NonNull BillingResult billingResult,
                                          @NonNull String purchaseToken) {

                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // mark as consumed
                    repository.updatePurchaseStatusConsumed(purchase, commitResponseCode);

                    // send the task event to notify the deposit completion.
                    if (!inPurchaseFlow || (commitResponseCode == 0)) {
                        // Sent for every resend, since resendReceipts clears inPurchaseFlow.
                        // During a user purchase it is sent only when the commit code is 0.
                        // Example: inPurchaseFlow true with code 0 sends the event; true with code
                        // 5 does not; false with code 5 does.
                        sendDepositCompletedEvent(BillingChecker.getSku(purchase));
                    }

                    // purchase was finished successfully.
                    listener.onFinished(new PurchaseResult.Builder()
                            .success()
                            .sku(BillingChecker.getSku(purchase))
                            .commitStatus(commitResponseCode)
                            .commitResults(commitResults)
                            .build());
                } else {
                    // consume error
                    listener.onFinished(new PurchaseResult.Builder()
                            .error(ResultType.ConsumeError)
                            .errorCode(billingResult.getResponseCode())
                            .build());
                }
            }
        });
    }

    /**
     * The product id and price come from the cached SkuDetails, so price is Play's formatted price
     * string. A missing dispatcher in the Injector means no event is sent.
     */
    @VisibleForTesting
    void sendDepositCompletedEvent(String sku) {
        GLog.d(TAG, "send the task event for the deposit completed. (productId : " + sku + ")");

        SkuDetails skuDetails = repository.getSkuDetails(sku);
        Map<String, Object> content = new HashMap<String, Object>();
        if (skuDetails != null) {
            content.put("productId", skuDetails.getSku());
            content.put("price", skuDetails.getPrice());
        }
        else {
            // no SkuDetails cached: the price is unknown.
            content.put("productId", sku);
            content.put("price", "Unknown");
        }

        TaskEventDispatcher eventDispatcher = Injector.getInstance(TaskEventDispatcher.class);
        if (eventDispatcher != null) {
            eventDispatcher.dispatchEvent(
                    0,
                    13,
                    null,
                    content
            );
        }
    }

    /**
     * Recovery runs in this order: query Play's INAPP purchases, drop UNSPECIFIED ones, merge with
     * the local cache, store order info, sync pending statuses, acknowledge one by one, commit the
     * remaining receipts, then commit the local uncompleted purchases. A failed Play query is only
     * logged, and the steps continue with an empty list. The method returns false only when
     * billing is not ready; every outcome arrives through resendListener.
     */
    public boolean resendReceipts(@NonNull final ResendResultListener resendListener) {

        if ((billingClient == null) || !isEnabled()) {
            return false;
        }

        // not in the purchase flow while resending.
        inPurchaseFlow = false;

        // restore logic
        // obtain the purchase list from google play billing server.
        billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP,
                new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(@NonNull BillingResult billingResult,
                                                         @NonNull List<Purchase> purchasesList) {

                        List<Purchase> purchases = new ArrayList<>();

                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            GLog.d(TAG, "queryPurchases result is succeeded.");
                            for (Purchase purchase : purchasesList) {
                                if (purchase.getPurchaseState() != Purchase.PurchaseState.UNSPECIFIED_STATE) {
                                    purchases.add(purchase);
                                }
                            }

                        } else {
                            GLog.e(TAG, "queryPurchases result is:" + billingResult.getResponseCode());
                            GLog.e(TAG, billingResult.getDebugMessage());
                        }

                        // inspect local cache
                        purchases = repository.getLocalPaymentPurchaseList(purchases);
                        if (purchases.size() > 0) {
                            resendListener.onNeedResend();
                        }

                        // store order info if neccessary
                        for (Purchase purchase : purchases) {
                            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED ||
                                    purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                                repository.storeOrderInformationIfNeed(purchase);
                            }
                        }

                        // sync pending purchase list and purchases list
                        syncPendingReceipts(purchases);

                        final List<Purchase> resendList = new ArrayList<>();

                        // resend purchases are store in resendList
                        acknowledgeAll(purchases, resendList, new AcknowledgeAllListener() {
                            @Override
                            public void onComplete(@Nullable List<Purchase> pendingListForCommit) {

                                // resend receipts
                                //  * not committed ( including one in pendingListForCommit )
                                //  * not consumed
                                resendStoreUnconsumedReceipts(resendList, resendListener);
                            }

                            @Override
                            public void onFailed(@NonNull String sku) {
                                resendListener.onFinished(
                                        new ResendResult.Builder()
                                                .fail()
                                                .sku(sku)
                                                .build());
                            }
                        });
                    }
                });
        return true;
    }

    /**
     * onComplete receives the same list object the caller passed in as completeList.
     */
    interface AcknowledgeAllListener {
        void onComplete(@Nullable List<Purchase> pendingListForCommit);
        void onFailed(@NonNull String sku);
    }

    /**
     * Recursive, one purchase at a time. It removes the head of purchases, so the caller's list
     * ends up empty, and each acknowledge waits for the previous callback. Purchases that carry a
     * payload, are already acknowledged, or are PENDING are added without a call to Play. The
     * first failure stops the run with onFailed and leaves the rest unprocessed. Example: A
     * acknowledged, B pending, C purchased but unacknowledged gives A added, B added, C
     * acknowledged then added, then onComplete with A, B, C.
     */
    @VisibleForTesting
    void acknowledgeAll(@NonNull final List<Purchase> purchases,
                        @NonNull final List<Purchase> completeList,
                        @NonNull final AcknowledgeAllListener resultListener) {
        if (purchases.size() == 0) {
            resultListener.onComplete(completeList);
            return;
        }

        final Purchase purchase = purchases.remove(0);

        // skip when developerPayload has text or it was already acknowledged.
        if ((purchase.getDeveloperPayload().length() > 0) || purchase.isAcknowledged()) {
            completeList.add(purchase);
            acknowledgeAll(purchases, completeList, resultListener);
            return;
        }

        // skip when it is pending state
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
            completeList.add(purchase);
            acknowledgeAll(purchases, completeList, resultListener);
            return;
        }

        AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchase.getPurchaseToken())
                .build();
        billingClient.acknowledgePurchase(params,
                new AcknowledgePurchaseResponseListener() {
                    @Override
                    public void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult) {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            GLog.d(TAG, "Acknowledge successful. : " +
                                    BillingChecker.getSku(purchase));
                            completeList.add(purchase);
                            acknowledgeAll(purchases, completeList, resultListener);
                        } else {
                            GLog.e(TAG, "Acknowledge failed(" +
                                    BillingChecker.getSku(purchase) + ") : "
                                    + billingResult.getDebugMessage());
                            resultListener.onFailed(BillingChecker.getSku(purchase));
                        }
                    }
                });
    }

    /**
     * Commits each receipt through a fresh resender. Whether any commit succeeded (onCompleted
     * rather than onNotFound) is passed on to the next step as resentUnconsumed. A failure ends
     * the run with fail and the sku.
     */
    @VisibleForTesting
    void resendStoreUnconsumedReceipts(@NonNull List<Purchase> pendingListForCommit,
                                      @NonNull final ResendResultListener resendListener) {
        GLog.d(TAG, "Next step to ResendReceipts");

        UncommittedOrderResender resender = new UncommittedOrderResender();

        resender.execute(this,
                pendingListForCommit,
                new UncommittedOrderResender.ResendListener() {
                    @Override
                    public void onNotFound() {
                        resendLocalUncompletedPurchaseData(false, resendListener);
                    }

                    @Override
                    public void onCompleted() {
                        resendLocalUncompletedPurchaseData(true, resendListener);
                    }

                    @Override
                    public void onFailed(@NonNull Purchase purchase) {
                        resendListener.onFinished(
                                new ResendResult.Builder()
                                .fail()
                                .sku(BillingChecker.getSku(purchase))
                                .build());
                    }
                }
        );
    }

    /**
     * A second pass over the repository's uncompleted local purchases. A success in either pass
     * gives success. When neither pass had a successful commit, for example only pending receipts
     * or empty lists, the result is notFound. A commit failure gives fail with its sku.
     */
    private void resendLocalUncompletedPurchaseData(boolean resentUnconsumed,
                                                   @NonNull final ResendResultListener resendListener) {

        List<Purchase> localList = repository.getUncompletedLocalPaymentPurchase();
        if (localList.size()>0) {
            resendListener.onNeedResend();
        }

        // resend receipts if neccessary..
        UncommittedOrderResender resender = new UncommittedOrderResender();
        resender.execute(this, localList,
                new UncommittedOrderResender.ResendListener() {
                    @Override
                    public void onNotFound() {
                        // at least one success in previous step. this method always returns a
                        // success when resentUnconsumed is true.
                        if (resentUnconsumed) {
                            resendListener.onFinished(
                                    new ResendResult.Builder().success().build());
                        } else {
                            // previous step was notFound too! - return the error.
                            resendListener.onFinished(
                                    new ResendResult.Builder().notFound().build());
                        }
                    }

                    @Override
                    public void onCompleted() {
                        resendListener.onFinished(
                                new ResendResult.Builder().success().build());
                    }

                    @Override
                    public void onFailed(@NonNull Purchase purchase) {
                        resendListener.onFinished(
                                new ResendResult.Builder()
                                        .fail()
                                        .sku(BillingChecker.getSku(purchase))
                                        .build());
                    }
                }
        );
    }


    /**
     * Matches each locally PENDING order to the given list by orderId. If Play now reports it
     * PURCHASED, the local status becomes PURCHASED. If it is still PENDING, nothing changes. If
     * it is missing, it is marked PENDING_CANCELED and the transaction lock is deleted without a
     * listener, once for each missing order.
     */
    @VisibleForTesting
    void syncPendingReceipts(@NonNull List<Purchase> purchases) {

        List<Purchase> pendingList = repository.getPurchasesWithStatus(PurchaseStatus.PENDING);
        for (Purchase pendingPurchase : pendingList) {
            Purchase matched = findOrderId(purchases, pendingPurchase.getOrderId());
            if (matched != null) {
                if (matched.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    // change status if needed..
                    repository.updateOrderStatus(
                        pendingPurchase.getOrderId(),
                        PurchaseStatus.PURCHASED);
                }
            } else {
                // the pending purchase is gone from the server: mark it as canceled
                //  and release the payment process lock.
                repository.updateOrderStatus(pendingPurchase.getOrderId(),
                        PurchaseStatus.PENDING_CANCELED);
                repository.deleteTransactionLock(null);
            }
        }
    }

    /**
     * Linear scan that returns the first purchase with an equal orderId, or null if none matches.
     */
    @Nullable
    private Purchase findOrderId(@NonNull List<Purchase> purchases, @NonNull String orderId) {
        for (Purchase p: purchases) {
            if (p.getOrderId().equals(orderId)) {
                return p;
            }
        }
        return null;
    }
}
