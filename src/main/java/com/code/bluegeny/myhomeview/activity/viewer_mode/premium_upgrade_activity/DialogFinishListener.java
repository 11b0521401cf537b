/*
 * Once the dialog calls onComplete after switching to its success type, rewrites the verifying
 * dialog's title and text to the success strings and leaves only the confirm button.
 */
package com.code.bluegeny.myhomeview.activity.viewer_mode.premium_upgrade_activity;

import cn.pedant.SweetAlert.SweetDialog;

import com.code.bluegeny.myhomeview.R;

class DialogFinishListener implements SweetDialog.OnSuccessTypeFinishListener {
    final PurchaseVerifyCallback callback;
    DialogFinishListener(PurchaseVerifyCallback purchaseVerifyCallback) {
        this.callback = purchaseVerifyCallback;
    }
    @Override
    public void onComplete(SweetDialog sweetDialog) {
        callback.dialog.setTitleText(R.string.verify_iap_success_title);
        callback.dialog.setContentText(R.string.verify_iap_success_text);
        callback.dialog.Show_Only_ConfirmButton();
    }
}
