/*
 * Starts an in-app subscription purchase for a SKU through IabHelper, passes the stored user id
 * along with it, and routes the result to an InventoryListener2 that forwards to the caller's
 * ResultCallback.
 */
package com.code.bluegeny.myhomeview.billing;

import android.app.Activity;
import android.content.Context;

import com.code.bluegeny.myhomeview.firebase.AppPrefs;
import com.code.bluegeny.myhomeview.util.IabHelper;

public class PurchaseLauncher {
    private static String tag = "GN_Iap_BuySubscription";
    private IabHelper helper;
    private Context context;

    public PurchaseLauncher(IabHelper helper, Context context) {
        this.helper = helper;
        this.context = context;
    }

    public void launchPurchase(String sku, InventoryListener2.ResultCallback resultCallback) {
        String userId = new AppPrefs(context).getUserIdOrExit();
        try {
            // The context is cast to Activity, so a non-Activity context throws ClassCastException
            // here. If another IabHelper operation is still running, the flow does not start and
            // an error is shown instead.
            helper.launchPurchaseFlow((Activity)context,
                    sku,
                    10001,
                    new InventoryListener2(helper, context, resultCallback),
                    userId);
        } catch (IabHelper.IabAsyncInProgressException e) {
            IapErrorHandler.showError(context,
                    "Error launching purchase flow. Another async operation in progress.",
                    e);
        }
    }


}
