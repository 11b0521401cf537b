package billing;

import android.content.Context;

import com.android.billingclient.api.Purchase;
import com.code.bluegeny.myhomeview.billing.PurchaseData;
import com.code.bluegeny.myhomeview.billing.PurchaseResult;
import com.code.bluegeny.myhomeview.billing.ReceiptValidator;

/**
 * One check of a purchase's receipt with the app's receipt server (ReceiptValidator). A verified
 * receipt ends with the status of its payment state ("1" paid, "2" free trial, "0" pending); a
 * refused one asks for another round, or on the last try ends as FailedVeryfyReceipt.
 */
public class PurchaseHandler {

    public interface Listener {
        void onRetry(Purchase purchase);
        void onComplete(PurchaseResult status, PurchaseData response);
    }

    private final Context context;

    public PurchaseHandler(Context context) {
        this.context = context;
    }

    public void check(final boolean isLastTry, final Purchase purchase, final Listener listener) {
        new ReceiptValidator().verify(context, purchase, new ReceiptValidator.Callback() {
            @Override
            public void onResult(boolean success, PurchaseData response) {
                if (success && response != null) {
                    if ("1".equals(response.paymentState)) listener.onComplete(PurchaseResult.PaymentReceived, response);
                    else if ("2".equals(response.paymentState)) listener.onComplete(PurchaseResult.FreeTrial, response);
                    else if ("0".equals(response.paymentState)) listener.onComplete(PurchaseResult.PaymentPending, response);
                    else listener.onComplete(PurchaseResult.error, response);
                } else if (isLastTry) {
                    listener.onComplete(PurchaseResult.FailedVeryfyReceipt, response);
                } else {
                    listener.onRetry(purchase);
                }
            }
        });
    }
}
