package net.talveren.asdk.core.storage;

import android.webkit.CookieManager;

import net.talveren.asdk.core.util.Url;

/**
 * The web views' cookies, kept by the system's CookieManager.
 */
public final class CookieStorage {

    /**
     * The cookies sent to the given URL as one "name=value; name=value" string, empty when none.
     */
    public static String getCookieFor(String url) {
        String cookie = CookieManager.getInstance().getCookie(url);
        return cookie == null ? "" : cookie;
    }

    /**
     * Sets one cookie ("name=value", with optional attributes) for the given URL. An entry without
     * a name, such as the ";" of an empty cookie string, is no cookie and sets nothing.
     */
    public static void setCookie(String domain, String cookie) {
        if (cookie.replace(";", "").trim().length() == 0) {
            return;
        }
        CookieManager.getInstance().setCookie(domain, cookie);
    }

    /**
     * Sets a cookie of the platform's own pages.
     */
    public static void setOriginalCookie(String name, String value) {
        setCookie(Url.getCookieDomain(), name + "=" + value);
    }

    /**
     * Writes the cookies to storage.
     */
    public static void sync() {
        CookieManager.getInstance().flush();
    }
}
