package com.code.bluegeny.myhomeview.activity.viewer_mode.premium_upgrade_activity;

import cn.pedant.SweetAlert.SweetDialog;

import res.StringIds;

/**
 * After the success animation finishes, swaps in the success text and leaves only the confirm
 * button.
 */
class DialogFinishListener implements SweetDialog.OnSuccessTypeFinishListener {
    final PurchaseVerifyCallback callback;
    DialogFinishListener(PurchaseVerifyCallback purchaseVerifyCallback) {
        this.callback = purchaseVerifyCallback;
    }
    @Override
    public void onComplete(SweetDialog sweetDialog) {
        callback.dialog.setTitleText(StringIds.verify_success_title);
        callback.dialog.setContentText(StringIds.verify_success_message);
        callback.dialog.Show_Only_ConfirmButton();
    }
}
