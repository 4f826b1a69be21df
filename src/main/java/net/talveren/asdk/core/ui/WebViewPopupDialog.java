package net.talveren.asdk.core.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.nio.charset.StandardCharsets;

import net.talveren.asdk.core.GLog;

import org.json.JSONObject;

/**
 * A full-screen dialog around a GreeWebView: a header with the title text (title type 2) and a
 * dismiss button (when switched on), and the web view below. Each time the dialog is shown it
 * loads getEndPoint() (nothing when that is null): with GET, or with request type 2 as a POST of
 * the post data. When it closes, the web view client hears onDialogClose with the page's URL.
 */
public abstract class WebViewPopupDialog extends Dialog {
    private static final String TAG = WebViewPopupDialog.class.getSimpleName();

    private static final int TITLE_TYPE_TEXT = 2;
    private static final int REQUEST_TYPE_POST = 2;

    private final GreeWebView mWebView;
    private final LinearLayout mHeader;
    private final TextView mTitleView;
    private final Button mDismissButton;
    private int mTitleType;
    private int mRequestType;
    private String mPostData;

    public WebViewPopupDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);

        mHeader = new LinearLayout(context);
        mHeader.setOrientation(LinearLayout.HORIZONTAL);
        mHeader.setGravity(Gravity.CENTER_VERTICAL);
        mTitleView = new TextView(context);
        mTitleView.setTypeface(Typeface.DEFAULT_BOLD);
        mTitleView.setPadding(16, 8, 16, 8);
        mHeader.addView(mTitleView, new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        mDismissButton = new Button(context);
        mDismissButton.setText("Close");
        mDismissButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        mHeader.addView(mDismissButton);
        root.addView(mHeader, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        mWebView = new GreeWebView(context);
        root.addView(mWebView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                0, 1));

        setContentView(root);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        mDismissButton.setVisibility(View.GONE);
        updateHeader();

        createWebViewClient();
        mWebView.setWebViewClient(getWebViewClient());
    }

    /** Called once, from the constructor: creates the client getWebViewClient() returns. */
    protected abstract void createWebViewClient();

    protected abstract PopupDialogWebViewClient getWebViewClient();

    /** The URL loaded when the dialog shows, or null to load nothing. */
    protected abstract String getEndPoint();

    /** The event code logged when the dialog closes. */
    protected abstract int getClosedEvent();

    /** The event code logged when the dialog opens. */
    protected abstract int getOpenedEvent();

    public GreeWebView getWebView() {
        return mWebView;
    }

    public void switchDismissButton(boolean on) {
        mDismissButton.setVisibility(on ? View.VISIBLE : View.GONE);
        updateHeader();
    }

    /**
     * 2 shows the title text in the header; other types (0) show none.
     */
    public void setTitleType(int type) {
        mTitleType = type;
        updateHeader();
    }

    /**
     * 2 loads the end point as a POST of the post data; other types load it with GET.
     */
    public void setRequestType(int type) {
        mRequestType = type;
    }

    /**
     * The form-encoded body of a POST request.
     */
    public void setPostData(String postData) {
        mPostData = postData;
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        mTitleView.setText(title);
    }

    @Override
    public void show() {
        boolean wasShowing = isShowing();
        super.show();
        if (wasShowing) {
            return;
        }
        GLog.d(TAG, "popup event " + getOpenedEvent());
        String endPoint = getEndPoint();
        if (endPoint == null) {
            return;
        }
        if (mRequestType == REQUEST_TYPE_POST) {
            byte[] body = mPostData == null ? new byte[0] : mPostData.getBytes(StandardCharsets.UTF_8);
            mWebView.postUrl(endPoint, body);
        } else {
            mWebView.loadUrl(endPoint);
        }
    }

    @Override
    public void dismiss() {
        if (isShowing()) {
            GLog.d(TAG, "popup event " + getClosedEvent());
            getWebViewClient().onDialogClose(mWebView.getUrl());
        }
        super.dismiss();
    }

    private void updateHeader() {
        boolean showTitle = mTitleType == TITLE_TYPE_TEXT;
        mTitleView.setVisibility(showTitle ? View.VISIBLE : View.INVISIBLE);
        boolean showHeader = showTitle || mDismissButton.getVisibility() == View.VISIBLE;
        mHeader.setVisibility(showHeader ? View.VISIBLE : View.GONE);
    }

    /**
     * The dialog's web view client. A page that fails to load is told to the user in a toast.
     */
    public abstract static class PopupDialogWebViewClient extends WebViewClient {
        private final Context mContext;

        public PopupDialogWebViewClient(Context context) {
            mContext = context;
        }

        /**
         * Called when the dialog closes, with the URL of the page it showed.
         */
        protected abstract void onDialogClose(String url);

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            GLog.w(TAG, "error " + errorCode + " loading " + failingUrl + ": " + description);
            Toast.makeText(mContext, description, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Receives the commands the page sends (see GreeWebView); both do nothing unless overridden.
     */
    public static class OnPopupCommandListener {

        protected OnPopupCommandListener() {
        }

        public void onContactForDeposit(CommandInterface action, JSONObject params) {
        }

        public void onSeeMore(CommandInterface action, JSONObject params) {
        }
    }
}
