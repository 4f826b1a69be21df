package net.talveren.asdk.core.util;

import net.talveren.android.tracker.core.CoreData;
import net.talveren.android.tracker.device.ServerEndpoints;

/**
 * The platform's addresses, on the hosts ServerEndpoints names for the configured environment:
 * http in a sandbox or develop environment, https in production.
 */
public final class Url {

    /**
     * Base URL of the platform host with the given prefix, such as "http://pf-sb.acme.example/".
     */
    private static String url(String prefix) {
        return ServerEndpoints.buildUrl(prefix, true);
    }

    /**
     * The platform pages' URL, whose cookies the app shares with the external domains.
     */
    public static String getCookieDomain() {
        return url("pf");
    }

    /**
     * A platform page of this application, such as "http://pf-sb.acme.example/help?app_id=112";
     * the empty page is the application's start page.
     */
    public static String getPfAppPageUrl(String page) {
        return url("pf") + page + "?app_id=" + CoreData.get("applicationId");
    }

    /**
     * The given external domain under the environment's scheme, such as "http://example.net/".
     */
    public static String getCookieExternalDomain(String domain) {
        return (url("pf").startsWith("https") ? "https://" : "http://") + domain + "/";
    }

    /**
     * The REST API URL of an action, such as "http://api-sb.acme.example/api/rest/transactionlock".
     */
    public static String getSecureApiEndpointWithAction(String action) {
        return url("api") + "api/rest" + action;
    }
}
