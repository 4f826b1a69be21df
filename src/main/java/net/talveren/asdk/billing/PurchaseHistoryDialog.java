/*
 * Shows a popup web view in one of two modes, chosen by whether the constructor gets an order id.
 * With no id it loads the bundled history HTML with the app cache directory as its base URL. When
 * that page finishes loading, the client localizes it through JavaScript and fills it with the
 * user's own orders from PurchaseDatabase, ten at first, then more as the page sends onSeeMore
 * commands. With an id, it posts that order's stored receipt and signature to the help URL as a
 * contact request, and a contactForDeposit command from the page does the same for a chosen order.
 * The database and JavaScript work in the list and inquiry paths runs on the UI thread.
 */
package net.talveren.asdk.billing;

import android.content.Context;
import android.database.Cursor;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import java.net.URLEncoder;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.RR;
import net.talveren.asdk.core.ui.CommandInterface;
import net.talveren.asdk.core.ui.GreeWebView;
import net.talveren.asdk.core.ui.WebViewPopupDialog;
import net.talveren.asdk.core.util.Util;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseHistoryDialog extends WebViewPopupDialog {
    private static final String TAG = PurchaseHistoryDialog.class.getSimpleName();

    /**
     * Sent as the rnt_type form field value in every contact post built by getPostData.
     */
    private static final String GREE_IAP_RNT_TYPE = "6,69";
    /**
     * Key of the order id in the params of the contactForDeposit command.
     */
    private static final String CONTACT_FOR_DEPOSIT_KEY_ID = "id";

    /**
     * Event codes handed to the parent through getOpenedEvent and getClosedEvent.
     */
    public static final int OPENED = 0;
    public static final int CLOSED = 1;

    /**
     * Taken from the parent when the field is initialised, before the constructor body runs; all
     * page loads and JavaScript calls go through it.
     */
    private GreeWebView mWebView = getWebView();
    private PurchaseHistoryDialogWebViewClient mWebViewClient;
    private String mOrderId;
    private final String mCacheDir;

    public PurchaseHistoryDialog(Context context, String orderId) {
        super(context);
        mWebView.addNewListener(new OnPurchaseHistoryDialogCommandListener());

        mCacheDir = "file://" + context.getCacheDir().getAbsolutePath() + "/";

        // Kept hidden until onPageFinished has localized and filled a local page.
        mWebView.setVisibility(View.INVISIBLE);
        setTitleType(2);
        // A non-null id selects contact mode: request type 2 with post data, and getEndPoint
        // returns the help URL; with null, getEndPoint returns null and show loads the local page
        // instead.
        if (orderId != null) {
            setTitle(context.getString(RR.string("gree_billing_contact_title")));
            setRequestType(2);
            mOrderId = orderId;
            setPostData(getPostData(orderId));
        } else {
            setTitle(context.getString(RR.string("gree_billing_history_title")));
        }
    }

    @Override
    protected void createWebViewClient() {
        mWebViewClient = new PurchaseHistoryDialogWebViewClient(getContext());
    }

    @Override
    protected PopupDialogWebViewClient getWebViewClient() {
        return mWebViewClient;
    }

    @Override
    protected String getEndPoint() {
        if(mOrderId == null) {
            return null;
        }
        return BillingUrl.getHelpUrl();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            if (mWebView.canGoBack() && !isDisplayingHistoryPage()) {
                // Go back when possible
                if (1 < mWebView.copyBackForwardList().getCurrentIndex()) {
                    mWebView.goBack();
                    if(!isDisplayingHistoryPage())
                        return true;
                }

                // If there's no chance to go back to the history page, reload it.
                loadHistoryPage();
                // Cleared after the reload so later back presses do not reach the earlier remote
                // pages again.
                mWebView.clearHistory();

            } else {
                // Dismiss the dialog on the history page or when there is nothing to go back to.
                dismiss();
            }
            // Back is consumed in every branch, so the parent never sees it.
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }


    /**
     * The local history page is recognised by the mCacheDir prefix, as in reloadHistoryPage and
     * onPageFinished.
     */
    private boolean isDisplayingHistoryPage(){
        return mWebView.getUrl().startsWith(mCacheDir);
    }


    @Override
    public void show() {
        super.show();
        // Only history mode loads the local page here; contact mode relies on the endpoint and
        // post data set in the constructor.
        if(mOrderId == null) {
            loadHistoryPage();
        }
    }


    /**
     * Every call ends in onPageFinished, which localizes the page and lists orders again from the
     * start.
     */
    private void loadHistoryPage(){
        // Using loadDataWithBaseURL instead of loadData to load the historyData into
        // a HTML page with relatives URLs.
        mWebView.loadDataWithBaseURL(mCacheDir , BillingResource.getInstance().getHistoryData(), "text/html", "utf-8", null);
    }

    // Must be called from the UI thread.
    private void setupHistoryPage(){
        // Builds an object literal for the page's localize function; the collation keys get empty
        // strings, and each text goes through toJsString so quotes in a translation cannot break
        // the literal.
        String command = "javascript:"
                + "localize({"
                + "'collation-message':'',"
                + "'collation-button':'',"
                + "'sub-title':" + toJsString(getContext().getString(RR.string("gree_billing_history_subtitle"))) +","
                + "'sub-message':" + toJsString(getContext().getString(RR.string("gree_billing_history_description"))) +","
                + "'see-more-message':" + toJsString(getContext().getString(RR.string("gree_billing_history_see_more"))) +","
                + "'see-more-loading-message':" + toJsString(getContext().getString(RR.string("gree_billing_history_see_more_loading_message"))) +","
                + "})";
        mWebView.loadUrl(command);
        // Sent as a separate URL load after localize.
        mWebView.loadUrl("javascript:hideCollation()");
    }

    // Must be called from the UI thread.
    private void updateList(int offset, int limit) {
        // Pages through own orders: offset is how many are already shown and limit how many to
        // add, and rows that isMyOrder rejects are passed over without counting. Example with
        // offset 10 and limit 10: own orders 1 to 10 only raise count, 11 to 20 are appended while
        // offset climbs to 20, and then the loop stops.
        PurchaseDatabase database = new PurchaseDatabase(getContext());
        Cursor cursor = database.queryAllOrderHistoryItemOrderByTimeStamp();
        int count = 0;
        if (cursor != null) {
            int total = offset + limit;
            // Skips the first "offset" own orders, then appends up to "limit" of them.
            while (offset < total && cursor.moveToNext()) {
                String orderId = cursor.getString(0);

                Cursor verificationCursor = database.queryJSONRow(orderId);
                if(verificationCursor!=null){
                    verificationCursor.moveToFirst();
                    String orderIdJSON = verificationCursor.getString(1);
                    if(PurchaseDatabase.isMyOrder(orderId, orderIdJSON)){
                        ++count;
                        // Appends only once count passes offset, so the first offset own orders
                        // are skipped; each append moves offset on by one.
                        if (offset < count) {
                            offset++;
                            appendItem(cursor.getString(PurchaseDatabase.ORDER_ID_INDEX), cursor.getString(PurchaseDatabase.PRODUCT_ID_INDEX),
                                    cursor.getString(PurchaseDatabase.PRODUCT_NAME_INDEX), cursor.getString(PurchaseDatabase.STATE_INDEX),
                                    cursor.getLong(PurchaseDatabase.PURCHASE_TIME_INDEX));
                        }
                    }

                    verificationCursor.close();
                }

            }
            // See more is offered if any row is left after the last one read, whether or not it is
            // an own order.
            boolean showSeeMore = cursor.moveToNext();
            cursor.close();

            // Passes the new offset and the limit to the page's updateSeeMore; onSeeMore later
            // reads offset and limit back from the page.
            String command = String.format(Locale.US,
                    "javascript:updateSeeMore(%d, %d, %s)", offset, limit, showSeeMore);
            mWebView.loadUrl(command);
        }
        database.close();
        // count includes skipped own orders, so the message shows only when this pass saw no own
        // order or the cursor was null.
        if(count==0){
            addNoHistoryDescription();
        }
    }

    private void addNoHistoryDescription() {
        // Replaces the content of the element with id container by one list item holding the
        // localized message.
        String command = "javascript:document.getElementById(\"container\").innerHTML="
        + "\"<div class='list-item more center'>\"+"
        + toJsString(getContext().getString(RR.string("gree_billing_history_no_history"))) + "+\"</div>\";";
        mWebView.loadUrl(command);
    }

    // Must be called from the UI thread.
    private void appendItem(String orderId, String productId, String title, String status, long date) {
        // Formatted in the device's default locale and time zone.
        String purchaseDate = DateFormat.getDateTimeInstance().format(new Date(date));
        // With no stored product name, a product list request is started for the id, and the id is
        // shown as the title for now.
        if (TextUtils.isEmpty(title)) {
            ProductList.requestUntilSuccess(productId);
            title = productId;
        }
        String command = "javascript:appendItem("
                + "{'id':" + toJsString(orderId)
                + ",'title':" + toJsString(title)
                + ",'status':" + toJsString(status)
                + ",'date':" + toJsString(purchaseDate)
                + ",'button-title':" + toJsString(getContext().getString(RR.string("gree_billing_history_button_title")))
                + "})";
        mWebView.loadUrl(command);
    }

    private static String toJsString(String value) {
        // A null value becomes the text null, as String.valueOf gives.
        String text = String.valueOf(value);
        StringBuilder builder = new StringBuilder(text.length() + 2);
        builder.append('\'');
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (Character.isLetterOrDigit(c) || c == ' ') {
                builder.append(c);
            } else {
                builder.append(String.format(Locale.US, "\\u%04x", (int) c));
            }
        }
        builder.append('\'');
        return builder.toString();
    }


    public void reloadHistoryPage() {
        // Reloads only while the local page is showing and leaves a remote help page in place.
        if(mWebView.getUrl().startsWith(mCacheDir)){
            loadHistoryPage();
        }
    }



    // Must be called from the UI thread.
    private void inquiry(String orderId) {
        // 購入履歴からお問い合わせする場合は、POST に乗せてリクエストする
        mWebView.postUrl(BillingUrl.getHelpUrl(), getPostData(orderId).getBytes());
    }

    /**
     * Wraps the stored receipt in an object with orderId, json and signature keys, returning null
     * if JSONObject rejects a value.
     */
    private String createJson(String orderId, String json, String signature) {
        JSONObject result = new JSONObject();
        try {
            result.put("orderId", orderId);
            result.put("json", json);
            result.put("signature", signature);
        } catch (JSONException e) {
            GLog.printStackTrace(TAG, e);
            return null;
        }
        return result.toString();
    }

    private String getPostData(String orderId) {
        // Stays empty when the database returns no cursor for the order.
        String orderString = "";
        PurchaseDatabase database = new PurchaseDatabase(getContext());
        Cursor cursor = database.queryJSONRow(orderId);
        if (cursor != null) {
            cursor.moveToFirst();
            String json = cursor.getString(PurchaseDatabase.JSON_INDEX);
            String signature = cursor.getString(PurchaseDatabase.SIGNATURE_INDEX);

            cursor.close();
            String jsonPurchase = createJson(orderId, json, signature);
            // The receipt JSON is URL-encoded as a single form field after rnt_type.
            orderString = "rnt_type=" + GREE_IAP_RNT_TYPE + "&payment_receiptdata=" + URLEncoder.encode(jsonPurchase);
        }
        database.close();
        return orderString;
    }

    private class PurchaseHistoryDialogWebViewClient extends PopupDialogWebViewClient {
        /**
         * Held between resubmission prompts when a prompt arrives without a resend message.
         */
        private Message mDontResend;

        public PurchaseHistoryDialogWebViewClient(Context context) {
            super(context);
        }

        @Override
        protected void onDialogClose(String url) {

        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Only the local URLs have been defined and can call the javascript function.
            if(url.startsWith(mCacheDir)) {
                setupHistoryPage();
                // Each local load lists from the start again, showing at most ten orders at first.
                updateList(0, 10);
                mWebView.setVisibility(View.VISIBLE);
            }

        }

        @Override
        public void onFormResubmission(WebView view, Message dontResend, Message resend) {
            // The super implementation is intentionally not called.
            if (mDontResend != null) {
                // A message held from an earlier prompt is sent instead of deciding on this one,
                // and it stays held.
                mDontResend.sendToTarget();
            } else {
                // Otherwise the form is resent at once, and dontResend is kept only when no resend
                // message came.
                mDontResend = dontResend;
                if (resend != null) {
                    resend.sendToTarget();
                    mDontResend = null;
                }
            }
        }
    }

    protected class OnPurchaseHistoryDialogCommandListener
            extends OnPopupCommandListener {

        protected OnPurchaseHistoryDialogCommandListener() {
            super();
        }

        @Override
        public void onContactForDeposit(final CommandInterface action,
                final JSONObject params) {
            // Commands without an id are ignored.
            if (params.has(CONTACT_FOR_DEPOSIT_KEY_ID)) {
                // inquiry drives the web view, so it is posted to the UI thread.
                Util.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            inquiry(params.getString(CONTACT_FOR_DEPOSIT_KEY_ID));
                        } catch (JSONException e) {
                            GLog.printStackTrace(TAG, e);
                        }
                    }
                });
            }
        }

        @Override
        public void onSeeMore(final CommandInterface action, final JSONObject params) {
            Util.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Both values come from the page; if one is missing or not an integer, the
                        // error is logged and nothing is listed.
                        int offset = params.getInt("offset");
                        int limit = params.getInt("limit");
                        updateList(offset, limit);
                    } catch (JSONException e) {
                        GLog.e(TAG, e.getMessage());
                    }
                }
            });
        }

    }

    @Override
    protected int getClosedEvent() {
        return CLOSED;
    }

    @Override
    protected int getOpenedEvent() {
        return OPENED;
    }

}
