/*
 * Drives an in-app purchase screen on top of IabHelper: after setup checks the caller's version
 * and intent, it starts billing setup, queries owned purchases and resends any that were never
 * committed before showing the purchase dialog. Pending orders come from two sources in turn: the
 * billing inventory, minus purchases BillingChecker flags, which are only marked in the database,
 * and then the local PurchaseDatabase. Each source has its own ResendListener. A finished purchase
 * is saved locally on a background thread and committed through Commit, and the outcome goes out
 * via setResult, broadcasts and a task event. With the check_uncommitted_order_only extra set, the
 * screen only resends and reports an integer state by broadcast.
 */
package net.talveren.asdk.billing;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.talveren.asdk.billing.util.IabException;
import net.talveren.asdk.billing.util.IabHelper;
import net.talveren.asdk.billing.util.IabResult;
import net.talveren.asdk.billing.util.Inventory;
import net.talveren.asdk.billing.util.Purchase;
import net.talveren.asdk.billing.util.SkuDetails;
import net.talveren.asdk.core.GLog;
import net.talveren.android.tracker.core.Container;
import net.talveren.asdk.core.RR;
import net.talveren.asdk.core.TaskEventDispatcher;
import net.talveren.asdk.core.request.OnResponseCallback;
import net.talveren.asdk.core.util.Scheme;

public class PurchaseActivity extends AbstractAuthorizeActivity {
    private static final String TAG = PurchaseActivity.class.getSimpleName();

    /**
     * Id passed to showDialog and matched in onCreateDialog; the dialog built for it is kept in
     * mDialog.
     */
    private static final int PURCHASE_DIALOG_ID = 0;

    /**
     * Created in start and set to null in onDestroy; asynchronous callbacks read null as meaning
     * the activity has been destroyed, so they skip UI work.
     */
    protected IabHelper mHelper;

    /**
     * True when the caller only wants pending orders resent; outcomes are then reported through
     * sendBroadcastToDeposit states instead of through the purchase dialog.
     */
    private boolean mNeedCheckOnly = false;

    /**
     * Non-null only while a progress dialog is pending; dismissProgressDialog resets it to null,
     * and several callbacks test it to decide whether a result should still be shown.
     */
    private ProgressDialog mProgressDialog;

    /**
     * Null until onCreateDialog runs for PURCHASE_DIALOG_ID; several handlers treat null as
     * "purchase dialog never shown" and finish directly instead of dismissing it.
     */
    private PurchaseDialog mDialog;

    @Override
    protected boolean setup(String sdkVersion) {
        // Returning false means the activity is finishing or showing an error; with no extras
        // bundle the version check is skipped, but a bundle lacking sdk_version counts as a
        // mismatch.
        final Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            String version = bundle.getString("sdk_version");
            if (version == null || !version.equals(sdkVersion)) {
                String errorMessage = "The version of this GREE Platform SDK is wrong. Please use the correct version : " + sdkVersion + ".";
                Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                GLog.e(TAG, errorMessage);
                finish();
                return false;
            }
        }
        // When CallerInfo cannot be initialised from the intent, the activity finishes once the
        // user acknowledges the error dialog.
        if (!CallerInfo.initialize(intent)) {
            CallerInfo.showIntentError(this, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    finish();
                }
            });
            return false;
        }
        // Read here for the first launch; onNewIntent reads it again for later intents.
        mNeedCheckOnly = getIntent().getBooleanExtra("check_uncommitted_order_only", false);

        return true;
    }

    @Override
    protected void start() {
        // Billing setup is asynchronous; mSetupFinishedListener continues with the inventory query
        // when it completes.
        mHelper = new IabHelper(this);
        mHelper.startSetup(mSetupFinishedListener);
        // The product list request runs alongside billing setup; storeOrderInformation later reads
        // product names from ProductList.
        ProductList.requestUntilSuccess();
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        // Each new intent replaces the check-only flag; only a check-only intent starts a fresh
        // inventory query, otherwise the running screen is left as it is.
        mNeedCheckOnly = intent.getBooleanExtra("check_uncommitted_order_only", false);
        if (mNeedCheckOnly) {
            mHelper.queryInventoryAsync(mGotInventoryListener);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Nulling the field after dispose lets pending Commit callbacks detect that the activity
        // is gone.
        if (mHelper != null) mHelper.dispose();
        mHelper = null;
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        // For any other id the current mDialog is returned as it stands, which may be null.
        // However the purchase dialog is dismissed, its listener finishes the activity.
        if (id == PURCHASE_DIALOG_ID) {
            mDialog = new PurchaseDialog(this);
            mDialog.setTitleType(0);
            mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                public void onDismiss(final DialogInterface dialog) {
                    finish();
                }
            });
        }
        return mDialog;
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        GLog.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
        // When handleActivityResult returns false the result is passed to the base class;
        // otherwise it was taken by mHelper.
        if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
        else {
            GLog.d(TAG, "onActivityResult handled by IABUtil.");
        }
    }

    @Override
    protected void error() {
        // In check-only mode the caller gets broadcast state 3 before the activity closes.
        if (mNeedCheckOnly) sendBroadcastToDeposit(3);
        finish();
    }

    @Override
    protected void cancel() {
        // In check-only mode the caller gets broadcast state 2 before the activity closes.
        if (mNeedCheckOnly) sendBroadcastToDeposit(2);
        finish();
    }

    /**
     * Starts the billing purchase flow; its listener either reports a failure or saves and commits
     * the returned purchase.
     */
    public void purchase(final String productId, final String developerPayload) {
        // Callback for when a purchase is finished
        IabHelper.OnIabPurchaseFinishedListener purchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
            public void onIabPurchaseFinished(final IabResult result, final Purchase purchase) {
                GLog.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

                if (result.isFailure()) {
                    // A -1005 response calls TransactionLock.delete; on success only the progress
                    // dialog is closed, and if the delete fails a system error with code -102 is
                    // shown.
                    if (result.getResponse() == -1005) {
                        new TransactionLock().delete(new OnResponseCallback<String>() {
                            public void onSuccess(final int statusCode, final Map<String, List<String>> headers, final String entity) {
                                dismissProgressDialog();
                            }

                            public void onFailure(final int statusCode, final Map<String, List<String>> headers, final String entity) {
                                handleSystemError(-102);
                            }
                        });
                    }
                    else {
                        GLog.e(TAG, "launchPurchaseFlow error response : " + result.getResponse());
                        // Other failures show their response code in the system error alert, whose
                        // OK button runs error().
                        handleSystemError(result.getResponse());
                    }
                    return;
                }

                GLog.d(TAG, "Purchase successful.");

                // Record the order locally and commit it to the server.
                if (purchase.getSku().equals(productId)) {
                    // The order is saved on its own thread while the commit request goes ahead;
                    // writes are serialised on PurchaseDatabase.class.
                    storeOrderInformation(purchase);
                    Commit commitRequest = new Commit(PurchaseActivity.this);
                    commitRequest.request(purchase, mHelper, new Commit.CommitListener() {
                        public void onSuccess(final int resultCode, final String jsonResponse) {
                            // mHelper is null only after onDestroy, so the destroyed activity just
                            // closes its progress dialog.
                            if (mHelper == null) {
                                GLog.e(TAG, "Activity is already destoryed.");
                                dismissProgressDialog();
                                return;
                            }
                            // Captured before dismissing because dismissProgressDialog nulls the
                            // field; the result is delivered only if a progress dialog was up and
                            // resultCode is not -2.
                            boolean isShowingProgressDialog = mProgressDialog != null;
                            dismissProgressDialog();
                            if (resultCode != -2 && isShowingProgressDialog) {
                                // Setting the result, broadcasting and showing the completed
                                // dialog are posted to the UI thread with runOnUiThread.
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        // A non-empty JSON body goes back to the caller in the
                                        // results extra; a null or empty body gives RESULT_OK with
                                        // no data.
                                        if (!TextUtils.isEmpty(jsonResponse)) {
                                            Intent intent = new Intent();
                                            intent.putExtra("results", jsonResponse);
                                            setResult(RESULT_OK, intent);
                                        } else {
                                            setResult(RESULT_OK);
                                        }
                                        GLog.d(TAG, "sendBroadcast for GreeWebView");
                                        sendBroadcast(new Intent(Intent.ACTION_SEND).setType("GREEApp/Reload"));
                                        // The deposit-completed event is sent only for resultCode
                                        // 0; other delivered codes still set RESULT_OK and show
                                        // the completed dialog.
                                        if (resultCode == 0) sendDepositCompletedEvent(purchase.getSku());
                                        showPurchaseCompletedDialog();
                                    }
                                });
                            }
                        }

                        public void onFailure(final int statusCode, final Map<String, List<String>> headers, final String entity) {
                            GLog.d(TAG, "response code: " + statusCode + ", body: " + entity);
                            if (mHelper == null) {
                                GLog.e(TAG, "Activity is already destoryed.");
                                dismissProgressDialog();
                                return;
                            }
                            // showConnectionError only shows its alert if a progress dialog was up
                            // when it runs.
                            showConnectionError();
                        }
                    });
                }
            }
        };
        // Request code 370 ties the returned activity result to mHelper in onActivityResult.
        mHelper.launchPurchaseFlow(this, productId, 370, purchaseFinishedListener, CallerInfo.getDeveloperPayload());
    }

    // Listener that's called when in-app billing setup finishes
    IabHelper.OnIabSetupFinishedListener mSetupFinishedListener = new IabHelper.OnIabSetupFinishedListener() {
        // A setup failure shows the unsupported-billing alert, whose OK runs error(). On success
        // the inventory is queried and the first non-empty source is resent: billing purchases
        // first, then the database. With neither, check-only mode broadcasts state 0 and finishes,
        // otherwise the purchase dialog opens.
        public void onIabSetupFinished(final IabResult result) {
            if (!result.isSuccess()) {
                // Oh noes, there was a problem.
                showBillingUnsupportedAlertDialog();
                return;
            }
            mHelper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {
                @Override
                public void onQueryInventoryFinished(final IabResult result, final Inventory inventory) {
                    GLog.d(TAG, "Query inventory finished.");

                    // Is it a failure?
                    if (result.isFailure()) {
                        GLog.d(TAG, "Failed to query inventory: " + result);
                        error();
                        return;
                    }

                    GLog.d(TAG, "Query inventory was successful.");

                    List<Purchase> purchaseList = inventory.getAllPurchases();
                    // Passing true also marks BillingChecker-flagged purchases in the database as
                    // they are filtered out.
                    List<Purchase> uncommittedOrderList = getLocalPaymentPurchaseList(purchaseList, true);
                    if (!uncommittedOrderList.isEmpty()) { // There are uncommitted order.
                        // This listener moves on to the database list when the billing resend
                        // completes or finds nothing, so both sources are handled in order.
                        resendUncommitedOrder(uncommittedOrderList, mResendListenerForGoogle);
                    }
                    else { // There are no uncommitted order.
                        List<Purchase> dbList = getResendUncompletedPurchaseList();
                        if (dbList != null && !dbList.isEmpty()) { // There are uncommitted order in DataBase.;
                            resendUncommitedOrder(dbList, mResendListenerForDB);
                        }
                        else {
                            if (mNeedCheckOnly) {
                                sendBroadcastToDeposit(0);
                                finish();
                            }
                            else {
                                showDialog(PURCHASE_DIALOG_ID);
                            }
                        }
                    }
                }
            });
        }
    };

    // Listener that's called when we finish querying the products and subscriptions we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        // Used for check-only intents and the retry button; it follows the same order as the setup
        // query, but with nothing pending it shows the resend-completed dialog instead of the
        // purchase dialog.
        public void onQueryInventoryFinished(final IabResult result, final Inventory inventory) {
            GLog.d(TAG, "Query inventory finished.");

            // Is it a failure?
            if (result.isFailure()) {
                GLog.d(TAG, "Failed to query inventory: " + result);
                error();
                return;
            }

            GLog.d(TAG, "Query inventory was successful.");

            List<Purchase> purchaseList = inventory.getAllPurchases();
            List<Purchase> uncommittedOrderList = getLocalPaymentPurchaseList(purchaseList, true);
            if (!uncommittedOrderList.isEmpty()) { // There are uncommitted order.
                resendUncommitedOrder(uncommittedOrderList, mResendListenerForGoogle);
            }
            else { // There are no uncommitted order.
                List<Purchase> dbList = getResendUncompletedPurchaseList();
                if (dbList != null && !dbList.isEmpty()) { // There are uncommitted order in DataBase.;
                    resendUncommitedOrder(dbList, mResendListenerForDB);
                }
                else {
                    showResendCompletedDialog();
                }
            }
        }
    };

    /**
     * Handles the outcome of resending billing-inventory purchases; both onNotFound and
     * onCompleted go on to the database list before reporting.
     */
    UncommittedOrderResender.ResendListener mResendListenerForGoogle = new UncommittedOrderResender.ResendListener() {
        public void onNotFound() {
            List<Purchase> dbList = getResendUncompletedPurchaseList();
            if (dbList != null && !dbList.isEmpty()) {
                resendUncommitedOrder(dbList, mResendListenerForDB);
            }
            else {
                // State 0 is broadcast, and the activity finishes only when the purchase dialog
                // was never created, since dismissing that dialog already finishes it.
                if (mNeedCheckOnly) {
                    sendBroadcastToDeposit(0);
                    if (mDialog == null) finish();
                }
            }
        }

        public void onCompleted() {
            List<Purchase> dbList = getResendUncompletedPurchaseList();
            if (dbList != null && !dbList.isEmpty()) {
                resendUncommitedOrder(dbList, mResendListenerForDB);
            }
            else {
                showResendCompletedDialog();
            }
        }

        // A failed resend shows the commit error alert with that order id for the history link and
        // the retry button.
        public void onFailed(final Purchase purchase) {
            showCommitErrorAlertDialog(purchase.getOrderId());
        }

        @Override
        public void onSendDepositCompleteEventRequest(final String productId) {
            sendDepositCompletedEvent(productId);
        }
    };

    /**
     * Last stage of the resend chain; unlike the billing listener it does not go on to any other
     * source.
     */
    UncommittedOrderResender.ResendListener mResendListenerForDB = new UncommittedOrderResender.ResendListener() {
        public void onNotFound() {
            if (mNeedCheckOnly) {
                sendBroadcastToDeposit(0);
                if (mDialog == null) finish();
            }
        }

        public void onCompleted() {
            showResendCompletedDialog();
        }

        public void onFailed(final Purchase purchase) {
            showCommitErrorAlertDialog(purchase.getOrderId());
        }

        @Override
        public void onSendDepositCompleteEventRequest(final String productId) {
            sendDepositCompletedEvent(productId);
        }
    };

    /**
     * Closes any progress dialog before showing the error alert.
     */
    private void handleSystemError(int responseCode) {
        dismissProgressDialog();
        showSystemError(responseCode);
    }

    /**
     * Saves the raw purchase JSON and signature, then an order row pointing at the returned
     * jsonId, with the product name from ProductList and a state string from getOrderState. The
     * PurchaseDatabase.class lock serialises this with updateGreeCoinPurchaseState.
     */
    private void storeOrderInformation(final Purchase purchase) {
        new Thread(new Runnable() {
            public void run() {
                synchronized (PurchaseDatabase.class) {
                    PurchaseDatabase db = new PurchaseDatabase(PurchaseActivity.this);
                    long jsonId = db.insertJSON(purchase.getOriginalJson(), purchase.getSignature());
                    db.insertOrder(purchase.getOrderId(), purchase.getSku(), ProductList.getName(purchase.getSku()),
                            getOrderState(PurchaseState.valueOf(purchase.getPurchaseState())), purchase.getPurchaseTime(), jsonId);
                    db.close();
                }
            }
        }).start();
    }

    /**
     * PURCHASED maps to the sending-state string; any other state gets the cancelled string plus
     * the enum ordinal in parentheses, e.g. a state with ordinal 1 gives the cancelled text
     * followed by (1).
     */
    private String getOrderState(final PurchaseState state) {
        String orderState = "";
        if (state == PurchaseState.PURCHASED) {
            orderState += getString(RR.string("gree_order_state_sending"));
        }
        else {
            orderState += getString(RR.string("gree_order_state_cancelled")) + "(" + state.ordinal() + ")";
        }
        return orderState;
    }

    /**
     * The message is applied only when the dialog is first created; while one exists, a call with
     * another message just shows the existing dialog again.
     */
    public void showProgressDialog(final String message) {
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setCancelable(false);
            mProgressDialog.setMessage(getString(RR.string(message)));
            mProgressDialog.show();
        }
        else if (!mProgressDialog.isShowing()) {
            mProgressDialog.show();
        }
    }

    /**
     * Nulling the field is how other methods tell that no progress dialog is pending.
     */
    public void dismissProgressDialog() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }
    
    /**
     * Unlike the null checks elsewhere, this also requires the dialog to be visible.
     */
    public boolean isShowingProgressDialog() {
        if (mProgressDialog == null) return false;
        return mProgressDialog.isShowing();
    }

    private void showConnectionError() {
        // The alert is shown only when a progress dialog existed before this call.
        boolean isShowingProgressDialog = mProgressDialog != null;
        dismissProgressDialog();
        if (isShowingProgressDialog) {
            runOnUiThread(new Runnable() {
                public void run() {
                    showAlertDialog(android.R.drawable.ic_dialog_alert, RR.string("gree_alert_error_title"), RR.string("gree_alert_connection_error_message"), null);
                }
            });
        }
    }

    /**
     * The response code is appended in parentheses, e.g. -102 gives the message followed by
     * (-102); OK calls error(), which finishes the activity.
     */
    private void showSystemError(final int responseCode) {
        showAlertDialog(android.R.drawable.ic_dialog_alert, RR.string("gree_alert_error_title"), getString(RR.string("gree_alert_system_error_message")) + "(" + responseCode + ")",
                new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int which) {
                        error();
                    }
                });
    }

    /**
     * Resolves the message resource and delegates; both overloads build a non-cancelable alert
     * with a single OK button.
     */
    AlertDialog showAlertDialog(final int icon, final int title, final int message, final DialogInterface.OnClickListener listener) {
        return showAlertDialog(icon, title, getString(message), listener);
    }

    AlertDialog showAlertDialog(final int icon, final int title, final String message, final DialogInterface.OnClickListener listener) {
        AlertDialog dialog = new AlertDialog.Builder(this).setIcon(icon).setTitle(getString(title)).setMessage(message).setPositiveButton(getString(android.R.string.ok), listener).setCancelable(false).create();
        dialog.show();
        return dialog;
    }

    public AlertDialog showBillingUnsupportedAlertDialog() {
        return showAlertDialog(android.R.drawable.ic_dialog_alert, RR.string("gree_alert_error_title"), RR.string("gree_billing_not_supported_message"), new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int which) {
                error();
            }
        });
    }

    private void showCommitErrorAlertDialog(final String orderId) {
        final String orderHistoryUriStr = new StringBuilder(Scheme.getCurrentAppScheme()).append("://").append(Scheme.getWalletDepositHistoryHost()).toString();

        ListenableLinkMovementMethod listenableLinkMovementMethod = new ListenableLinkMovementMethod();
        listenableLinkMovementMethod.setOnUrlClickListener(new ListenableLinkMovementMethod.OnUrlClickListener() {
            public void onUrlClick(TextView widget, Uri uri) {
                // Only a click on exactly that URI is handled: in check-only mode it broadcasts
                // state 2, then finishes and opens the history for orderId.
                if (uri.toString().equals(orderHistoryUriStr)) {
                    if (mNeedCheckOnly) sendBroadcastToDeposit(2);
                    finish();
                    PurchaseHistoryActivity.launch(PurchaseActivity.this, orderId);
                }
            }
        });

        TextView bodyText = new TextView(this);
        bodyText.setMovementMethod(listenableLinkMovementMethod);
        bodyText.setText(createResendErrorHtml(orderHistoryUriStr));

        AlertDialog dialog = new AlertDialog.Builder(this).setView(bodyText).setPositiveButton(RR.string("gree_button_retry_commit_order"), new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int which) {
                // Retry runs the whole inventory query and resend chain again through
                // mGotInventoryListener.
                mHelper.queryInventoryAsync(mGotInventoryListener);
            }
        }).setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int which) {
                // Cancel finishes directly in check-only mode or when no purchase dialog exists;
                // otherwise it dismisses that dialog, whose dismiss listener finishes the
                // activity.
                if (mNeedCheckOnly) {
                    sendBroadcastToDeposit(2);
                    finish();
                }
                else if (mDialog != null) {
                    mDialog.dismiss();
                }
                else {
                    finish();
                }
            }
        }).setCancelable(false).create();
        dismissProgressDialog();
        dialog.show();
    }

    /**
     * OK in check-only mode broadcasts state 1; otherwise it opens the purchase dialog if it has
     * not been created yet.
     */
    private void showResendCompletedDialog() {
        dismissProgressDialog();
        new AlertDialog.Builder(this).setMessage(RR.string("gree_alert_resend_uncommitted_order_completed_message")).setCancelable(false).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                if (mNeedCheckOnly) {
                    sendBroadcastToDeposit(1);
                    if (mDialog == null) finish();
                }
                else {
                    if (mDialog == null)
                        showDialog(PURCHASE_DIALOG_ID);
                }
            }
        }).create().show();
    }

    /**
     * The resource string is used as a format with the URI as its argument, then parsed as HTML so
     * the movement method in showCommitErrorAlertDialog can react to the link.
     */
    private Spanned createResendErrorHtml(final String orderHistoryUriStr) {
        StringBuilder builder = new StringBuilder();
        builder.append("<html><body>").append("<br>").append(String.format(getString(RR.string("gree_alert_resend_uncommitted_order_error_message")), orderHistoryUriStr)).append("</body></html>");
        return Html.fromHtml(builder.toString());
    }

    /**
     * The progress dialog shown here stays up until a later dialog or callback dismisses it;
     * UncommittedOrderResender gets this activity and mHelper to do the resend.
     */
    private void resendUncommitedOrder(final List<Purchase> purchaseList, final UncommittedOrderResender.ResendListener listener) {
        showProgressDialog("gree_resend_uncommitted_order_progress");
        UncommittedOrderResender resender = new UncommittedOrderResender();
        resender.execute(this, mHelper, purchaseList, listener);
    }

    /**
     * The state goes in the uncommitted_order_state extra; this class sends values 0 to 3.
     */
    private void sendBroadcastToDeposit(final int state) {
        GLog.d(TAG, "sendBroadcast for Deposit (state : " + state + ")");
        Intent intent = new Intent(Intent.ACTION_SEND).setType("GREEApp/CheckUncommittedOrder");
        intent.putExtra("uncommitted_order_state", state);
        sendBroadcast(intent);
    }

    private void sendDepositCompletedEvent(final String productId) {
        GLog.d(TAG, "send the task event for the deposit completed. (productId : " + productId + ")");

        // If SKU details cannot be read, the payload falls back to the raw productId with price
        // Unknown.
        SkuDetails details = null;
        try {
            details = mHelper.getSkuDetails(productId);
        } catch (IabException e) {
            e.printStackTrace();
        }

        Map<String, Object> payload = new HashMap<String, Object>();
        if (details != null) {
            payload.put("productId", details.getSku());
            payload.put("price", details.getPrice());
        } else {
            payload.put("productId", productId);
            payload.put("price", "Unknown");
        }

        ((TaskEventDispatcher) Container.get(TaskEventDispatcher.class)).dispatchEvent(0, 13, null, payload);
    }

    /**
     * Both buttons dismiss the purchase dialog when it exists, which finishes the activity; the
     * positive button opens purchase history first.
     */
    private AlertDialog showPurchaseCompletedDialog() {
        AlertDialog dialog = new AlertDialog.Builder(this)
            .setIcon(android.R.drawable.ic_dialog_info)
            .setTitle(getString(RR.string("gree_purchase_complete_title")))
            .setMessage(getString(RR.string("gree_purchase_complete_message")))
            .setPositiveButton(getString(RR.string("gree_button_purchase_history")), new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, final int which) {
                    PurchaseHistoryActivity.launch(PurchaseActivity.this);
                    if (mDialog != null) mDialog.dismiss();
                }
            })
            .setNegativeButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, final int whichButton) {
                    if (mDialog != null) mDialog.dismiss();
                }
            })
            .setCancelable(false)
            .create();
        dialog.show();
        return dialog;
    }

    /**
     * Replaces the stored state of that order with a fixed state string, taking the
     * PurchaseDatabase.class lock itself.
     */
    private void updateGreeCoinPurchaseState(String orderId) {
        synchronized (PurchaseDatabase.class) {
            PurchaseDatabase db = new PurchaseDatabase(this);
            db.updatePurchaseState(orderId, getString(RR.string("gree_order_state_gree_coin_purchase")));
            db.close();
        }
    }

    /**
     * Returns a copy of purchaseList without BillingChecker-flagged purchases, leaving the input
     * unchanged. Iterating from the end keeps unvisited indices valid as entries are removed, e.g.
     * removing index 2 of 4 leaves indices 0 and 1 in place.
     */
    private List<Purchase> getLocalPaymentPurchaseList(final List<Purchase> purchaseList, final boolean doUpdate) {
        List<Purchase> tmpList = new ArrayList<Purchase>(purchaseList);
        for (int i = purchaseList.size() - 1; i >= 0; --i) {
            Purchase purchase = tmpList.get(i);
            if (BillingChecker.isGreeCoinPurchase(purchase)) {
                Purchase greeCoinPurchase = tmpList.remove(i);
                // With doUpdate, each removed purchase also has its order state updated in the
                // database on the calling thread.
                if (doUpdate) updateGreeCoinPurchaseState(greeCoinPurchase.getOrderId());
            }
        }
        return tmpList;
    }

    /**
     * Callers check the result for null as well as empty before resending.
     */
    private List<Purchase> getResendUncompletedPurchaseList() {
        PurchaseDatabase db = new PurchaseDatabase(this);
        List<Purchase> dbList = db.getUncompletedLocalPaymentPurchase();
        db.close();
        return dbList;
    }
}
