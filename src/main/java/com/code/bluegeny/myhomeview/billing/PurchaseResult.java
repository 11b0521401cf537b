/*
 * Outcomes that purchase and receipt checks hand to result callbacks.
 */
package com.code.bluegeny.myhomeview.billing;

public enum PurchaseResult {
    PaymentReceived,
    FreeTrial,
    PaymentPending,
    error,
    FailedVeryfyReceipt,
    userCanceled,
    AleadyOwned,
    FailedVerifyDeveloperPayload
}
