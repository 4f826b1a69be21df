/*
 * Shows the coin shop page in a web view popup and intercepts app-scheme URLs that the page
 * navigates to. A purchase URL with a product_id is passed to PurchaseActivity.purchase together
 * with the caller's developer payload, and the activity's progress dialog marks a request as in
 * flight. A URL ending in the wallet deposit history host closes the popup and opens
 * PurchaseHistoryActivity; every other URL falls through to the base client.
 */
package net.talveren.asdk.billing;

import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.view.KeyEvent;
import android.webkit.WebView;

import java.util.List;
import java.util.Map;

import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.RR;
import net.talveren.asdk.core.request.OnResponseCallback;
import net.talveren.asdk.core.ui.GreeWebView;
import net.talveren.asdk.core.ui.WebViewPopupDialog;
import net.talveren.asdk.core.util.Scheme;

public class PurchaseDialog extends WebViewPopupDialog {

    private static final String TAG = "PurchaseDialog";
    private GreeWebView mWebView;
    private PurchaseDialogWebViewClient mWebViewClient;
    /**
     * Event codes handed to the base dialog through getOpenedEvent and getClosedEvent.
     */
    public static final int OPENED = 0;
    public static final int CLOSED = 1;
    private PurchaseActivity mActivity;

    public PurchaseDialog(PurchaseActivity activity) {
        super(activity);
        mActivity = activity;
        mWebView = getWebView();
        // Show WebviewPopupDialog Dismiss button.
        switchDismissButton(true);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Back steps through the web view's history and dismisses the popup only when there is
        // nothing to go back to; the key is consumed either way.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mWebView.canGoBack()) {
                mWebView.goBack();
            } else {
                dismiss();
            }
            return true;
        } else {
            return super.onKeyUp(keyCode, event);
        }
    }

    /* (non-Javadoc)
     * @see net.talveren.asdk.core.ui.WebViewPopupDialog#createWebViewClient()
     */
    @Override
    protected void createWebViewClient() {
        // getWebViewClient returns the client built here, so it is null until this method has run.
        mWebViewClient = new PurchaseDialogWebViewClient(getContext());
    }

    /* (non-Javadoc)
     * @see net.talveren.asdk.core.ui.WebViewPopupDialog#getWebViewClient()
     */
    @Override
    protected PopupDialogWebViewClient getWebViewClient() {
        return mWebViewClient;
    }

    /* (non-Javadoc)
     * @see net.talveren.asdk.core.ui.WebViewPopupDialog#getEndPoint()
     */
    @Override
    protected String getEndPoint() {
        // BillingUrl.getCoinShopUrl() must already carry a query string, since parameters are
        // appended with "&"; consume_coin is added only when positive, e.g. 500 adds
        // "&consume_coin=500" and 0 adds nothing.
        StringBuilder sb = new StringBuilder(BillingUrl.getCoinShopUrl());
        sb.append("&src_app_id=" + CallerInfo.getAppId());
        long coin = CallerInfo.getConsumeCoin();
        if (0L < coin) {
            sb.append("&consume_coin=" + coin);
        }
        return sb.toString();
    }

    /* (non-Javadoc)
     * @see net.talveren.asdk.core.ui.WebViewPopupDialog#getClosedEvent()
     */
    @Override
    protected int getClosedEvent() {
        return PurchaseDialog.CLOSED;
    }

    /* (non-Javadoc)
     * @see net.talveren.asdk.core.ui.WebViewPopupDialog#getOpenedEvent()
     */
    @Override
    protected int getOpenedEvent() {
        return PurchaseDialog.OPENED;
    }

    private class PurchaseDialogWebViewClient extends PopupDialogWebViewClient {

        public PurchaseDialogWebViewClient(Context context) {
            super(context);
        }

        @Override
        protected void onDialogClose(String url) {
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true stops the web view from loading the URL; purchase URLs are checked
            // before history URLs.
            if (handlePurchaseRequest(url)) {
                return true;
            }
            if (handleHistoryLaunch(url)) {
                return true;
            }
            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }

        private boolean handlePurchaseRequest(String url) {
            // Scheme check
            if (! url.startsWith(Scheme.getAppScheme() + "://purchase")) {
                // URLs that do not start with "<app scheme>://purchase" are left for the next
                // handler.
                return false;
            }
            // Already in progress check
            if (mActivity.isShowingProgressDialog()) {
                GLog.d(TAG, "Can't process this purchase request. Now processing for other request.");
                return true;
            }
            // productID check
            String productID = Uri.parse(url).getQueryParameter("product_id");
            // A purchase URL without product_id is consumed with no feedback.
            if (productID == null) {
                return true;
            }
            // With an invalid user id an error alert is shown, and pressing its button starts a
            // relogin.
            if (!CallerInfo.isValidUserId()) {
                mActivity.showAlertDialog(android.R.drawable.ic_dialog_alert,
                    RR.string("gree_alert_error_title"),
                    RR.string("gree_check_user_id_failed_message"),
                    new OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            BillingSetupActivity.relogin(mActivity);
                        }
                    });
            } else {
                // Coin product ids cannot be bought here; the alert's button runs unlock.
                if (BillingChecker.isGreeCoinProductId(productID)) {
                    GLog.d(TAG, "product id : " + productID);
                    mActivity.showAlertDialog(android.R.drawable.ic_dialog_alert,
                    		RR.string("gree_alert_error_title"),
                    		RR.string("gree_billing_gree_coin_id_error"),
                            new OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									unlock();
								}
                    		});
                } else {
                    // The progress dialog is shown before the request so that further purchase
                    // URLs are ignored until it is dismissed.
                    mActivity.showProgressDialog("gree_billing_progress_message");
                    requestPurchase(productID);
                }
            }
            return true;
        }
        
        private void unlock(){
        	// Deletes the transaction lock and dismisses the progress dialog whether the request
        	// succeeds or fails.
        	TransactionLock lock = new TransactionLock();
        	lock.delete(new OnResponseCallback<String>(){
				@Override
				public void onSuccess(int statusCode,
						Map<String, List<String>> headers, String body) {
		            mActivity.dismissProgressDialog();
				}
				@Override
				public void onFailure(int statusCode,
						Map<String, List<String>> headers, String body) {
		            mActivity.dismissProgressDialog();
				}
        	});
        }
        
        private void requestPurchase(String productID) {
            mActivity.purchase(productID, CallerInfo.getDeveloperPayload());
        }

        private boolean handleHistoryLaunch(String url) {
            // Matches any URL that starts with the app scheme and ends with the wallet deposit
            // history host.
            if (url.startsWith(Scheme.getAppScheme())
                && url.endsWith(Scheme.getWalletDepositHistoryHost())) {
                PurchaseDialog.this.dismiss();
                PurchaseHistoryActivity.launch(mActivity);
                return true;
            }
            return false;
        }
    }
}
