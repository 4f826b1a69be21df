package net.talveren.asdk.api.webviewapp;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import net.talveren.android.tracker.core.CoreData;
import net.talveren.android.tracker.core.TrackerCore;
import net.talveren.asdk.billing.PurchaseActivity;
import net.talveren.asdk.billing.PurchaseHistoryActivity;
import net.talveren.asdk.core.util.Url;

/**
 * Base of a custom bar of a WebViewAppActivity. The bar is told of page loads, and its helpers act
 * on the web view of the activity hosting it (its context).
 */
public abstract class WebViewAppCustomBarBase extends FrameLayout {

    public WebViewAppCustomBarBase(Context context) {
        super(context);
    }

    public WebViewAppCustomBarBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WebViewAppCustomBarBase(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public abstract void onPageLoadStarted(String url);

    public abstract void onPageLoadFinished(String url);

    public abstract void onPageLoadError(int errorCode, String description, String failingUrl);

    private WebViewAppActivity getActivity() {
        return (WebViewAppActivity) getContext();
    }

    public boolean canGoBack() {
        return getActivity().mWebView.canGoBack();
    }

    public void goBack() {
        getActivity().mWebView.goBack();
    }

    public void reload() {
        getActivity().mWebView.reload();
    }

    public void loadUrl(String url) {
        getActivity().mWebView.loadUrl(url);
    }

    /**
     * Opens the platform menu: the menu of the host's bottom bar.
     */
    public void launchPlatformMenu() {
        getActivity().getBottomCustomBar().openMenu();
    }

    /**
     * Opens this bar's menu. A bar that has one overrides this.
     */
    protected void openMenu() {
    }

    public void launchCommunity() {
        loadUrl(Url.getPfAppPageUrl("community"));
    }

    public void launchApplicationSetting() {
        loadUrl(Url.getPfAppPageUrl("setting"));
    }

    public void launchVersionInfo() {
        loadUrl(Url.getPfAppPageUrl("version"));
    }

    public void launchPolicy() {
        loadUrl(Url.getPfAppPageUrl("policy"));
    }

    public void launchHelp() {
        loadUrl(Url.getPfAppPageUrl("help"));
    }

    public void launchPaymentHistory() {
        loadUrl(Url.getPfAppPageUrl("payment/history"));
    }

    /**
     * Opens the payment start screen.
     */
    public void launchDeposit() {
        launchBillingScreen(PurchaseActivity.class);
    }

    /**
     * Opens the deposit history screen.
     */
    public void launchDepositHistory() {
        launchBillingScreen(PurchaseHistoryActivity.class);
    }

    /**
     * Starts a billing screen with the SDK version and application id it checks.
     */
    private void launchBillingScreen(Class<?> screen) {
        Intent intent = new Intent(getContext(), screen);
        intent.putExtra("sdk_version", TrackerCore.getVersion());
        intent.putExtra("app_id", CoreData.get("applicationId"));
        getContext().startActivity(intent);
    }
}
