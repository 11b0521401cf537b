/*
 * Parses a purchase JSON once, in the constructor, into read-only fields and keeps the raw text,
 * which getDeepLink returns. Text that is not a JSON object throws JSONException, which IabHelper
 * turns into a BAD_RESPONSE result.
 */
package com.code.bluegeny.myhomeview.util;

import org.json.JSONException;
import org.json.JSONObject;

/** A purchase as the store reports it (its purchase JSON). */
public class DeepLinkData {
    private final String json;
    private final String orderId;
    private final String productId;
    private final long purchaseTime;
    private final int purchaseState;
    private final String developerPayload;
    private final String purchaseToken;
    private final boolean autoRenewing;

    public DeepLinkData(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        this.json = json;
        // The opt getters do not throw on a missing key: an absent field reads as an empty string,
        // 0 or false. So a purchase JSON without purchaseState reads as 0, the purchased state.
        orderId = o.optString("orderId");
        productId = o.optString("productId");
        // purchaseTime is kept as a long because epoch milliseconds do not fit in an int.
        purchaseTime = o.optLong("purchaseTime");
        purchaseState = o.optInt("purchaseState");
        developerPayload = o.optString("developerPayload");
        purchaseToken = o.optString("purchaseToken");
        autoRenewing = o.optBoolean("autoRenewing");
    }

    public String getOrderId() { return orderId; }
    public String getProductId() { return productId; }
    public long getPurchaseTime() { return purchaseTime; }
    /** 0 purchased, 1 canceled, 2 refunded. */
    public int getPurchaseState() { return purchaseState; }
    public String getDeveloperPayload() { return developerPayload; }
    public String getPurchaseToken() { return purchaseToken; }
    public boolean isAutoRenewing() { return autoRenewing; }
    /** The purchase JSON as the store sent it (guess: Splash_Activity only keeps it). */
    public String getDeepLink() { return json; }
}
