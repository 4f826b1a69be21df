// Stand-in for the attribution SDK's web view bridge: keeps what the app hands it in the bridge
// instance the page talks to.
package com.adjust.sdk.bridge;

import android.app.Application;
import android.webkit.WebView;

public class AdjustBridge {

    private static final AdjustBridgeInstance defaultInstance = new AdjustBridgeInstance();

    public static void setApplicationContext(Application application) {
        defaultInstance.application = application;
    }

    public static void setWebView(WebView webView) {
        defaultInstance.webView = webView;
    }

    /**
     * The object the page reaches as "AdjustBridge".
     */
    public static AdjustBridgeInstance getDefaultInstance() {
        return defaultInstance;
    }
}
