/*
 * Dismisses the verification-failure dialog when its cancel button is tapped; the stored
 * PurchaseVerifyCallback is kept but not used by the click.
 */
package com.code.bluegeny.myhomeview.activity.viewer_mode.premium_upgrade_activity;

import cn.pedant.SweetAlert.SweetDialog;

class CancelClickListener implements SweetDialog.OnSweetClickListener {
    final PurchaseVerifyCallback callback;
    CancelClickListener(PurchaseVerifyCallback purchaseVerifyCallback) {
        this.callback = purchaseVerifyCallback;
    }
    @Override
    public void onClick(SweetDialog sweetAlertDialog) {
        sweetAlertDialog.dismiss();
    }
}
