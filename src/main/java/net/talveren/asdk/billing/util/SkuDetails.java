package net.talveren.asdk.billing.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product as the store's billing service describes it (one entry of its DETAILS_LIST).
 */
public class SkuDetails {
    private final String mSku;
    private final String mPrice;

    public SkuDetails(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        mSku = o.optString("productId");
        mPrice = o.optString("price");
    }

    public String getSku() {
        return mSku;
    }

    /**
     * The formatted price, such as "$1.99".
     */
    public String getPrice() {
        return mPrice;
    }
}
