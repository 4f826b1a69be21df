package net.talveren.asdk.billing;

import net.talveren.android.tracker.device.ServerEndpoints;
import net.talveren.asdk.core.util.Url;

/**
 * Addresses of the billing API (on the platform's API host) and of the billing pages (on the
 * platform's page host), for the configured environment.
 */
public final class BillingUrl {

    /**
     * The endpoint a store receipt is committed to.
     */
    public static String getCommitUrl() {
        return Url.getSecureApiEndpointWithAction("/commit/@me/@self/@app/?platform=android");
    }

    /**
     * The endpoint listing the application's products with their names and prices.
     */
    public static String getProductListUrl() {
        return Url.getSecureApiEndpointWithAction("/productlist/@app/?platform=android");
    }

    /**
     * The coin shop page. It already has a query, so callers append with "&".
     */
    public static String getCoinShopUrl() {
        return ServerEndpoints.buildUrl("pf", true) + "wallet/deposit?platform=android";
    }

    /**
     * The help page that takes a contact about a deposit (receipt data as POST).
     */
    public static String getHelpUrl() {
        return ServerEndpoints.buildUrl("pf", true) + "help/contact?platform=android";
    }
}
