/*
 * Handles the result of an in-app billing inventory query. On success it picks the purchase with
 * the latest purchase time, checks through PurchaseAccountChecker that it belongs to the current
 * account, and reports it to an InventoryCallback according to its purchase state. Each notify
 * helper calls the callback and then nulls it, so one listener reports at most one outcome.
 * context is nulled after every query, so a later query on the same instance runs with a null
 * context.
 */
package com.code.bluegeny.myhomeview.billing;

import android.content.Context;

import com.code.bluegeny.myhomeview.util.DeepLinkData;
import com.code.bluegeny.myhomeview.util.IabHelper;
import com.code.bluegeny.myhomeview.util.Inventory;
import com.code.bluegeny.myhomeview.util.InventoryResult;

import java.util.List;

public class InventoryListener implements IabHelper.InventoryListener {
    private static String tag = "GN_Iap_GotInvListener";
    private IabHelper helper;
    private Context context;
    private InventoryCallback callback;

    /**
     * A successful query invokes at most one of these methods. A failed query invokes none and
     * shows an error instead.
     */
    public interface InventoryCallback {
        void onNoPurchase();

        void onPurchaseVerified(DeepLinkData purchase);
        void onPurchaseUnverified(DeepLinkData purchase);

        void onPurchaseCancelled(DeepLinkData purchase);
        void onPurchaseExpired(DeepLinkData purchase);
    }

    /**
     * One-shot: because of the null check and the reset, any later notify call of any kind is
     * ignored.
     */
    private void notifyVerified(DeepLinkData purchase) {
        if (callback != null) {
            callback.onPurchaseVerified(purchase);
            callback = null;
        }
    }

    private void notifyNoPurchase() {
        if (callback != null) {
            callback.onNoPurchase();
            callback = null;
        }
    }

    private void notifyUnverified(DeepLinkData purchase) {
        if (callback != null) {
            callback.onPurchaseExpired(purchase);
            callback = null;
        }
    }

    private void notifyCancelled(DeepLinkData purchase) {
        if (callback != null) {
            callback.onPurchaseUnverified(purchase);
            callback = null;
        }
    }

    private void notifyExpired(DeepLinkData purchase) {
        if (callback != null) {
            callback.onPurchaseCancelled(purchase);
            callback = null;
        }
    }

    public InventoryListener(Context context, IabHelper helper, InventoryCallback callback) {
        this.helper = helper;
        this.context = context;
        this.callback = callback;
    }


    @Override
    public void onInventoryQueried(InventoryResult result, Inventory inventory) {
        // helper is set only in the constructor, so this early return happens only when null was
        // passed in.
        if ( helper == null ) {
            return;
        }

        // On failure the callback is never invoked, so a caller waiting on it gets no answer. The
        // context is still dropped.
        if (result.isFailure()) {
            IapErrorHandler.showError(context, "Failed to query inventory: " + result, null);
            context = null;
            return;

        } else {
            List<DeepLinkData> verifiedPurchases;
            verifiedPurchases = inventory.getAllPurchases();

            // The scan starts from index 0 and keeps whichever purchase has the later time. Null
            // entries after the first are skipped, and ties keep the earlier element. For example,
            // times 100, 300, 200 select the element with 300.
            if (verifiedPurchases.size() > 0) {
                DeepLinkData verifiedPurchase  = verifiedPurchases.get(0);
                //Access purchase with the latest time
                for(int i = 1; i < verifiedPurchases.size(); i++) {
                    DeepLinkData pd = verifiedPurchases.get(i);
                    if (pd != null) {
                        if (verifiedPurchase.getPurchaseTime() < pd.getPurchaseTime()) {
                            verifiedPurchase = pd;
                        }
                    }
                }

                // Only a purchase that matches the signed-in account is sorted by state. Any state
                // other than 0, 1 or 2 notifies nothing.
                if (verifiedPurchase != null) {
                    if (PurchaseAccountChecker.isSameAccount(context, verifiedPurchase)) {
                        if (verifiedPurchase.getPurchaseState() == 0)
                            notifyVerified(verifiedPurchase);
                        else if (verifiedPurchase.getPurchaseState() == 1)
                            notifyCancelled(verifiedPurchase);
                        else if (verifiedPurchase.getPurchaseState() == 2)
                            notifyExpired(verifiedPurchase);
                    } else {
                        // A purchase from another account goes to notifyUnverified whatever its
                        // state.
                        notifyUnverified(verifiedPurchase);
                    }
                }
            } else {
                // An empty purchase list is reported as no purchase.
                notifyNoPurchase();
            }
            context = null;
        }
    }

}
