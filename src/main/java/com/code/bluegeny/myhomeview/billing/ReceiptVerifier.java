/*
 * Runs ReceiptValidator for a purchase and turns its answer into a PurchaseResult for one
 * listener, without a dialog or timeout. A valid answer maps paymentState "1", "2" and "0" to
 * PaymentReceived, FreeTrial and PaymentPending. An invalid one gives FailedVeryfyReceipt with the
 * validator's data, which is null in that case.
 */
package com.code.bluegeny.myhomeview.billing;

import android.content.Context;

import com.code.bluegeny.myhomeview.util.DeepLinkData;

public class ReceiptVerifier {
    private Context context;
    private static String logTag = "GN_Iap_Verify_Receipt";
    /**
     * Package-private, so only classes in this package can implement it.
     */
    interface ResultListener {
        void onResult(PurchaseResult result, PurchaseData data);
    }
    /**
     * Public and overwritten by each verify call. It is nulled after the first result, so each
     * verify reports at most once.
     */
    public ResultListener listener;

    public ReceiptVerifier(Context context) {
        this.context = context;

    }

    public void verify(DeepLinkData purchase, ResultListener resultListener) {
        this.listener = resultListener;
        ReceiptValidator validator = new ReceiptValidator();

        validator.validate(context, purchase, new ReceiptValidator.ValidationCallback() {
            @Override
            public void onValidated(boolean valid, PurchaseData data) {
                if(valid) {
                    // A null or unlisted paymentState reports nothing, and the listener stays set.
                    if (data.paymentState != null) {
                        if (data.paymentState.equals("1")) {
                            if (listener != null) {
                                listener.onResult(PurchaseResult.PaymentReceived, data);
                                listener = null;
                            }
                        }
                        else if (data.paymentState.equals("2")) {
                            if (listener != null) {
                                listener.onResult(PurchaseResult.FreeTrial, data);
                                listener = null;
                            }
                        }
                        else if (data.paymentState.equals("0")) {
                            // 유료버전으로 진입하지 않도록 Inventory notification.
                            if (listener != null) {
                                listener.onResult(PurchaseResult.PaymentPending, data);
                                listener = null;
                            }
                        }
                    }
                } else {
                    // Server-to-Server receipt validation 실패
                    if (listener != null) {
                        listener.onResult(PurchaseResult.FailedVeryfyReceipt, data);
                        listener = null;
                    }
                }
            }

        });

    }
}
