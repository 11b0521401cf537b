/*
 * Retry handler for the verification failure dialog: it closes the dialog and runs retryVerify on
 * the stored activity and purchase.
 */
package com.code.bluegeny.myhomeview.activity;

import cn.pedant.SweetAlert.SweetDialog;

class RetryClickListener implements SweetDialog.OnSweetClickListener {
    final PurchaseVerifyListener listener;

    RetryClickListener(PurchaseVerifyListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(SweetDialog sweetDialog) {
        sweetDialog.dismiss();

        listener.activity.retryVerify(listener.purchase);
    }
}
