// Stand-in for the attribution SDK's bridge object: holds the application and the web view it
// serves.
package com.adjust.sdk.bridge;

import android.app.Application;
import android.webkit.WebView;

public class AdjustBridgeInstance {

    public Application application;
    public WebView webView;
}
