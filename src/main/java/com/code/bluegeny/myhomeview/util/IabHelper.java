package com.code.bluegeny.myhomeview.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;

import java.util.List;

import standin.PlayBilling;

/**
 * The app's in-app billing helper (Play billing v3): setup, inventory queries (the account's
 * purchases and, when asked, product details) and the purchase flow. Every result comes back later
 * on the main thread. The Play Store's billing service behind it is the stand-in
 * {@link PlayBilling}, reached directly; it signs nothing, so the licence key is not used.
 */
public class IabHelper {
    public static final int RESPONSE_OK = 0;
    public static final int BAD_RESPONSE = -1002;
    public static final int USER_CANCELLED = -1005;
    private static final String INAPP = "inapp";
    private static final String SUBS = "subs";

    public interface SetupFinishedListener {
        void onSetupFinished(InventoryResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onInventoryQueried(InventoryResult result, Inventory inventory);
    }

    /** The same listener, under the name that billing.InventoryListener and IapFragment use. */
    public interface InventoryListener extends QueryInventoryFinishedListener {
    }

    public interface PurchaseFinishedListener {
        void onPurchaseFinished(InventoryResult result, DeepLinkData purchase);
    }

    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean setupDone;
    private boolean disposed;

    public IabHelper(Context context, String base64PublicKey) {
    }

    public void startSetup(final SetupFinishedListener listener) {
        later(() -> {
            setupDone = true;
            listener.onSetupFinished(new InventoryResult(RESPONSE_OK, "Setup successful."));
        });
    }

    public boolean isSetupDone() {
        return setupDone;
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        queryInventoryDetailsAsync(false, null, null, listener);
    }

    /** The purchases of both kinds and, with querySkuDetails, the details of the given SKUs. */
    public void queryInventoryDetailsAsync(final boolean querySkuDetails, final List<String> inappSkus,
            final List<String> subsSkus, final QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        later(() -> {
            Inventory inventory = new Inventory();
            try {
                for (String type : new String[] {INAPP, SUBS})
                    for (String json : PlayBilling.purchases(type)) inventory.add(new DeepLinkData(json));
                if (querySkuDetails && inappSkus != null)
                    for (String json : PlayBilling.skuDetails(INAPP, inappSkus)) inventory.add(new ProductDetails(json));
                if (querySkuDetails && subsSkus != null)
                    for (String json : PlayBilling.skuDetails(SUBS, subsSkus)) inventory.add(new ProductDetails(json));
            } catch (JSONException e) {
                listener.onInventoryQueried(new InventoryResult(BAD_RESPONSE, "Bad inventory: " + e.getMessage()), null);
                return;
            }
            listener.onInventoryQueried(new InventoryResult(RESPONSE_OK, "Inventory refresh successful."), inventory);
        });
    }

    /**
     * Buys sku with developerPayload as the purchase's payload. SKUs containing "month" are
     * subscriptions, as the app's product list sorts them. A cancelled flow reports USER_CANCELLED.
     */
    public void launchPurchaseFlow(Activity activity, final String sku, int requestCode,
            final PurchaseFinishedListener listener, final String developerPayload) throws IabAsyncInProgressException {
        later(() -> {
            try {
                String json = PlayBilling.buy(sku, sku.contains("month") ? SUBS : INAPP, developerPayload);
                if (json == null)
                    listener.onPurchaseFinished(new InventoryResult(USER_CANCELLED, "User canceled."), null);
                else
                    listener.onPurchaseFinished(new InventoryResult(RESPONSE_OK, "Success"), new DeepLinkData(json));
            } catch (JSONException e) {
                listener.onPurchaseFinished(new InventoryResult(BAD_RESPONSE, "Bad purchase: " + e.getMessage()), null);
            }
        });
    }

    /** The purchase flow opens no screen here, so no activity result is the helper's. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void dispose() {
        setupDone = false;
        disposed = true;
    }

    private void later(final Runnable work) {
        mainHandler.post(() -> {
            if (!disposed) work.run();
        });
    }
}
