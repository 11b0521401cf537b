package com.code.bluegeny.myhomeview.billing;

/**
 * A purchase as the receipt server reports it (ReceiptValidator fills it from the server's JSON
 * and the purchase), and as the billing code writes it to the database.
 */
public class PurchaseData {
    public String kind;
    public String startTimeMillis;
    public String expiryTimeMillis;
    public String autoRenewing;
    public String priceCurrencyCode;
    public String priceAmountMicros;
    public String countryCode;
    public String developerPayload;
    public String productId;
    public String orderId;
    public String purchaseToken;
    public String purchaseTime;
    public String cancelReason;
    public String paymentState;
    public String userCancellationTimeMillis;
    public String expireDate;
    public String purchaseDate;
    public String productSku;
    public String purchaseState;
}
