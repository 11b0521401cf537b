package billing;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.code.bluegeny.myhomeview.firebase.CrashReporter;

import java.util.Collections;
import java.util.List;

/**
 * The promotion's Play Billing steps on a BillingClient: connect and load the details of the free
 * promotion product (the one the main shop's Promotion_Activity buys), and launch its purchase for
 * this user and device. Where the Play Store is absent, the client's connection fails and
 * querySkuDetails reports that failure.
 */
public class InventoryHelper {
    /** The promotion's product, as activity/Promotion_Activity buys it. */
    static final String PROMO_SKU = "sku30day_free";
    private static final String TAG = "GN_InventoryHelper";

    public interface QueryCallback {
        void onSuccess(List<SkuDetails> skus);
        void onFail(String error);
    }

    private final String userId;

    public InventoryHelper(String userId) {
        this.userId = userId;
    }

    public void querySkuDetails(final BillingClient client, final QueryCallback callback) {
        if (client.isReady()) {
            query(client, callback);
            return;
        }
        client.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult result) {
                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK)
                    query(client, callback);
                else
                    callback.onFail(result.getResponseCode() + " " + result.getDebugMessage());
            }

            @Override
            public void onBillingServiceDisconnected() {
                callback.onFail("Billing service disconnected");
            }
        });
    }

    private void query(BillingClient client, final QueryCallback callback) {
        SkuDetailsParams params = SkuDetailsParams.newBuilder()
                .setSkusList(Collections.singletonList(PROMO_SKU))
                .setType(BillingClient.SkuType.INAPP).build();
        client.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult result, List<SkuDetails> list) {
                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK)
                    callback.onSuccess(list);
                else
                    callback.onFail(result.getResponseCode() + " " + result.getDebugMessage());
            }
        });
    }

    /**
     * Opens the purchase flow. The device id goes in as the obfuscated account id (onPurchasesUpdated
     * accepts only a purchase that carries it back), the user id as the profile id.
     */
    public void launchPurchase(BillingClient client, String userId, String deviceId, Activity activity, SkuDetails sku) {
        BillingFlowParams params = BillingFlowParams.newBuilder().setSkuDetails(sku)
                .setObfuscatedAccountId(deviceId)
                .setObfuscatedProfileId(userId != null ? userId : this.userId).build();
        BillingResult result = client.launchBillingFlow(activity, params);
        CrashReporter.logField(TAG, "launchPurchase(): " + result.getResponseCode());
    }
}
