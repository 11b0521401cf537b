/*
 * Runs when the verification dialog reports that its success type has finished, then replaces the
 * title and message with the success strings and leaves only the confirm button showing.
 */
package com.code.bluegeny.myhomeview.activity;

import cn.pedant.SweetAlert.SweetDialog;

import com.code.bluegeny.myhomeview.R;

class SuccessFinishListener implements SweetDialog.OnSuccessTypeFinishListener {
    final PurchaseVerifyListener listener;

    SuccessFinishListener(PurchaseVerifyListener listener) {
        this.listener = listener;
    }

    @Override
    public void onComplete(SweetDialog sweetAlertDialog) {
        listener.dialog.setTitleText(R.string.verify_iap_success_title);
        listener.dialog.setContentText(R.string.verify_iap_success_text);
        listener.dialog.Show_Only_ConfirmButton();
    }
}
