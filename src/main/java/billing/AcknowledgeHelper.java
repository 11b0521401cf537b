/*
 * Acknowledges a purchase on a BillingClient and tells the callback once. With no client it fails
 * at once. A purchase already acknowledged completes at once, with no call. Otherwise the
 * asynchronous response, once logged, completes on an OK code or fails with its debug message.
 */
package billing;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.code.bluegeny.myhomeview.firebase.CrashReporter;

/** Acknowledges a verified purchase on the BillingClient (Play refunds unacknowledged ones). */
public class AcknowledgeHelper {

    public interface Callback {
        void onFail(String message);
        void onComplete();
    }

    public void acknowledge(final String tag, BillingClient client, Purchase purchase, final Callback callback) {
        // The client is checked first, so with no client even an acknowledged purchase is reported
        // as a failure.
        if (client == null || purchase.isAcknowledged()) {
            if (client == null) callback.onFail("No billing client");
            else callback.onComplete();
            return;
        }
        // The acknowledge request names the purchase only by its token.
        AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchase.getPurchaseToken()).build();
        client.acknowledgePurchase(params, new AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(BillingResult result) {
                // Logged on every response, before either callback runs.
                CrashReporter.logField(tag, "acknowledge(): " + result.getResponseCode());
                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK)
                    callback.onComplete();
                else
                    callback.onFail(result.getDebugMessage());
            }
        });
    }
}
