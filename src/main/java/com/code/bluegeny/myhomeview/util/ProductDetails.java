package com.code.bluegeny.myhomeview.util;

import org.json.JSONException;
import org.json.JSONObject;

/** A product's details as the store reports them: its SKU and formatted price. */
public class ProductDetails {
    private final String sku;
    private final String price;

    public ProductDetails(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        sku = o.optString("productId");
        price = o.optString("price");
    }

    public String getSku() { return sku; }
    public String getPrice() { return price; }
}
