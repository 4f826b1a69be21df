package net.talveren.asdk.billing;

import net.talveren.asdk.billing.util.Purchase;

/**
 * Tells the platform's coin products apart from the application's own (local payment) products.
 * Coin products can't be bought in the application's coin shop, and their purchases are not
 * committed by it.
 */
public final class BillingChecker {

    /** Product ids of the platform's coins start with this. */
    private static final String GREE_COIN_PRODUCT_ID_PREFIX = "coin.";

    public static boolean isGreeCoinProductId(String productId) {
        return productId != null && productId.startsWith(GREE_COIN_PRODUCT_ID_PREFIX);
    }

    public static boolean isGreeCoinPurchase(Purchase purchase) {
        return isGreeCoinProductId(purchase.getSku());
    }
}
