/*
 * Dismisses the failed-verification dialog and runs verifyPurchase again with the same purchase,
 * which counts toward verifyPurchase's shared attempt limit.
 */
package com.code.bluegeny.myhomeview.activity.viewer_mode.premium_upgrade_activity;

import cn.pedant.SweetAlert.SweetDialog;

class RetryClickListener implements SweetDialog.OnSweetClickListener {
    final PurchaseVerifyCallback callback;
    RetryClickListener(PurchaseVerifyCallback purchaseVerifyCallback) {
        this.callback = purchaseVerifyCallback;
    }
    @Override
    public void onClick(SweetDialog sweetAlertDialog) {
        sweetAlertDialog.dismiss();
        callback.activity.verifyPurchase(callback.purchase);
    }
}
