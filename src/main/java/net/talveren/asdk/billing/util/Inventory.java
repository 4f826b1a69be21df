package net.talveren.asdk.billing.util;

import java.util.ArrayList;
import java.util.List;

/**
 * The purchases the store's billing service still holds for this user, that is, not yet consumed.
 */
public class Inventory {
    private final List<Purchase> mPurchases = new ArrayList<Purchase>();

    void addPurchase(Purchase p) {
        mPurchases.add(p);
    }

    /**
     * A copy, in the order the store listed them.
     */
    public List<Purchase> getAllPurchases() {
        return new ArrayList<Purchase>(mPurchases);
    }
}
