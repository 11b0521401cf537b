/*
 * Firebase model of a purchase record: a premium flag plus eight string fields such as SKU, dates,
 * order id and states. autoRenewing and purchase_state are strings, not booleans, so they are
 * stored and read back as text. toMap returns all nine fields under their field names, and
 * @Exclude keeps it out of the mapping.
 */
package com.code.bluegeny.myhomeview.firebase.model;

import com.google.firebase.database.Exclude;

import java.util.HashMap;
import java.util.Map;

public class PurchaseInfo {

    public boolean premium_state;

    public String product_sku;
    public String purchase_date;
    public String expire_date;

    public String paymentState;
    public String cancel_reason;
    public String orderId;
    public String purchase_state;
    public String autoRenewing;

    @Exclude
    public Map<String, Object> toMap() {
        HashMap<String, Object> result = new HashMap<>();
        result.put("premium_state", premium_state);
        result.put("product_sku", product_sku);
        result.put("autoRenewing", autoRenewing);
        result.put("purchase_date", purchase_date);
        result.put("expire_date", expire_date);
        result.put("paymentState", paymentState);
        result.put("cancel_reason", cancel_reason);
        result.put("orderId", orderId);
        result.put("purchase_state", purchase_state);
        return result;
    }
}
