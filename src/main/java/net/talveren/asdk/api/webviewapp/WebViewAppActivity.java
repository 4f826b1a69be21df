package net.talveren.asdk.api.webviewapp;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.talveren.android.tracker.core.TrackerCore;
import net.talveren.asdk.core.webviewapp.WebViewAppInfo;

import java.util.TreeMap;

/**
 * A web view app: the platform's start page in a web view between a top and a bottom custom bar,
 * which the subclass supplies. Page loads are reported to both bars.
 */
public abstract class WebViewAppActivity extends Activity {

    /**
     * View id of the top bar, which the web view is placed below.
     */
    private static final int TOP_BAR_ID = 1;

    protected WebView mWebView;

    /**
     * Fills the screen's bottom, under the bottom bar, where the web view leaves its margin.
     */
    protected TextView mMarginArea;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The platform core is ready before any screen uses it.
        TreeMap<String, String> config = new TreeMap<String, String>();
        TrackerCore.readConfigXml(this, config, getResources().getIdentifier(
                "gree_platform_configuration", "xml", getPackageName()));
        TrackerCore.initialize(getApplicationContext(), config);

        // The web view comes first: the bars read its history while they are built.
        mWebView = new WebView(this);
        final WebViewAppCustomBarBase topBar = getTopCustomBar();
        final WebViewAppCustomBarBase bottomBar = getBottomCustomBar();
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                topBar.onPageLoadStarted(url);
                bottomBar.onPageLoadStarted(url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                topBar.onPageLoadFinished(url);
                bottomBar.onPageLoadFinished(url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                topBar.onPageLoadError(errorCode, description, failingUrl);
                bottomBar.onPageLoadError(errorCode, description, failingUrl);
            }
        });
        mMarginArea = new TextView(this);
        mMarginArea.setBackgroundColor(Color.BLACK);

        RelativeLayout screen = new RelativeLayout(this);
        topBar.setId(TOP_BAR_ID);
        screen.addView(topBar, new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        RelativeLayout.LayoutParams webViewParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        webViewParams.addRule(RelativeLayout.BELOW, TOP_BAR_ID);
        webViewParams.bottomMargin = getWebViewBottomMargin();
        screen.addView(mWebView, webViewParams);
        // The margin area and the bottom bar lie over the web view's bottom, the bar on top.
        RelativeLayout.LayoutParams marginParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        marginParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        screen.addView(mMarginArea, marginParams);
        RelativeLayout.LayoutParams bottomBarParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        bottomBarParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        screen.addView(bottomBar, bottomBarParams);
        setContentView(screen);

        mWebView.loadUrl(WebViewAppInfo.getGreePfUrl());
    }

    /**
     * Back goes back in the web view while it can; then it leaves the activity.
     */
    @Override
    public void onBackPressed() {
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * The bar above the web view.
     */
    protected abstract WebViewAppCustomBarBase getTopCustomBar();

    /**
     * The bar below the web view.
     */
    protected abstract WebViewAppCustomBarBase getBottomCustomBar();

    /**
     * The web view's bottom margin in pixels.
     */
    public abstract int getWebViewBottomMargin();
}
