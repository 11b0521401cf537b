/*
 * Receives PurchaseVerifier's outcome for one purchase and cancels the activity's 30-second
 * timeout. It maps the status to a VerifyResult for handleVerifyResult and turns the waiting
 * dialog into a success or failure dialog. The failure dialog's retry button passes the same
 * activity and purchase to retryVerify through RetryClickListener, and the success dialog is
 * completed by SuccessFinishListener.
 */
package com.code.bluegeny.myhomeview.activity;

import cn.pedant.SweetAlert.SweetDialog;

import com.android.billingclient.api.Purchase;
import com.code.bluegeny.myhomeview.R;

import verify.VerifyInfo;
import verify.VerifyResult;

import billing.PurchaseVerifier;

class PurchaseVerifyListener implements PurchaseVerifier.VerifyCallback {
    final Promotion_Activity_new activity;
    final Purchase purchase;

    final SweetDialog dialog;

    PurchaseVerifyListener(Promotion_Activity_new activity, Purchase purchase, SweetDialog dialog) {
        this.activity = activity;
        this.purchase = purchase;
        this.dialog = dialog;
    }

    @Override
    public void onVerifyResult(
            boolean success,
            VerifyInfo verifyInfo
    )
    {
        // Removing every callback cancels the timeout posted in verifyPurchase, so a result is not
        // followed by the timeout toast.
        if( activity.handler != null)
        {
            activity.handler.removeCallbacksAndMessages(null);
        }

        if (success) {
            if (verifyInfo.status != null) {
                // Status "1" maps to a received payment, "2" to a free trial and "0" to pending;
                // any other value reaches no handler.
                if (verifyInfo.status.equals("1")) {
                    activity.handleVerifyResult(purchase, VerifyResult.PaymentReceived, verifyInfo);
                } else if (verifyInfo.status.equals("2")) {
                    activity.handleVerifyResult(purchase, VerifyResult.FreeTrial, verifyInfo);
                } else if (verifyInfo.status.equals("0")) {
                    activity.handleVerifyResult(purchase, VerifyResult.PaymentPending, verifyInfo);
                }
            }

            // The dialog is changed only while it is still showing, so one already dismissed by
            // the timeout stays closed.
            if (dialog.isShowing()) {
                dialog.changeAlertType(2);
                dialog.setmOnSuccessTypeFinishListener(new SuccessFinishListener(this));
            }
        } else {
            if (dialog.isShowing()) {

                dialog.changeAlertType(1);
                dialog.setTitleText(R.string.verify_iap_fail_title);
                dialog.setContentText(R.string.error_verify_purchase_contact);
                dialog.setConfirmButton(R.string.alert_retry, new RetryClickListener(this));
                dialog.setCancelButton(R.string.alert_cancle, new SweetDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetDialog sweetDialog) {
                        sweetDialog.dismiss();
                    }
                });
                dialog.Show_Only_Cancel_AND_Confirm_Buttons();
            }

            activity.handleVerifyResult(purchase, VerifyResult.FailedVeryfyReceipt, verifyInfo);
        }
    }
}
