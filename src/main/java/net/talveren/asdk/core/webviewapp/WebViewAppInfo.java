package net.talveren.asdk.core.webviewapp;

import net.talveren.asdk.core.util.Url;

/**
 * What the web view app opens.
 */
public final class WebViewAppInfo {

    /**
     * The start page: the platform's page of this application.
     */
    public static String getGreePfUrl() {
        return Url.getPfAppPageUrl("");
    }
}
