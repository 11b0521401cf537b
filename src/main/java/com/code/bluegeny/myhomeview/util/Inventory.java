/*
 * Collects one inventory query's results in two lists that the package-private add overloads fill
 * from IabHelper; getOwnedSkus maps each purchase to its productId.
 */
package com.code.bluegeny.myhomeview.util;

import java.util.ArrayList;
import java.util.List;

/** What an inventory query found: the account's purchases and the asked products' details. */
public class Inventory {
    private final List<DeepLinkData> purchases = new ArrayList<>();
    private final List<ProductDetails> details = new ArrayList<>();

    void add(DeepLinkData purchase) { purchases.add(purchase); }
    void add(ProductDetails product) { details.add(product); }

    /**
     * These return the lists themselves, not copies.
     */
    public List<DeepLinkData> getAllPurchases() { return purchases; }
    public List<ProductDetails> getProductDetailsList() { return details; }

    /**
     * One entry per purchase in query order, so a SKU bought twice appears twice; a purchase
     * without productId gives an empty string.
     */
    public List<String> getOwnedSkus() {
        List<String> skus = new ArrayList<>();
        for (DeepLinkData p : purchases) skus.add(p.getProductId());
        return skus;
    }
}
