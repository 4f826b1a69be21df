package net.talveren.asdk.billing.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase as the store's billing service reports it: its original JSON (INAPP_PURCHASE_DATA)
 * and the store's signature of it, kept verbatim for the commit to the server.
 */
public class Purchase {
    private final String mItemType;
    private final String mOriginalJson;
    private final String mSignature;
    private final String mOrderId;
    private final String mSku;
    private final long mPurchaseTime;
    private final int mPurchaseState;
    private final String mToken;

    public Purchase(String itemType, String json, String signature) throws JSONException {
        mItemType = itemType;
        mOriginalJson = json;
        mSignature = signature;
        JSONObject o = new JSONObject(json);
        mOrderId = o.optString("orderId");
        mSku = o.optString("productId");
        mPurchaseTime = o.optLong("purchaseTime");
        mPurchaseState = o.optInt("purchaseState");
        mToken = o.optString("purchaseToken");
    }

    public String getOrderId() {
        return mOrderId;
    }

    public String getSku() {
        return mSku;
    }

    public long getPurchaseTime() {
        return mPurchaseTime;
    }

    /**
     * The store's state code: 0 purchased, 1 cancelled, 2 refunded (see PurchaseState).
     */
    public int getPurchaseState() {
        return mPurchaseState;
    }

    /**
     * The token the store consumes the purchase by.
     */
    public String getToken() {
        return mToken;
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public String getSignature() {
        return mSignature;
    }

    @Override
    public String toString() {
        return "Purchase(type:" + mItemType + "):" + mOriginalJson;
    }
}
