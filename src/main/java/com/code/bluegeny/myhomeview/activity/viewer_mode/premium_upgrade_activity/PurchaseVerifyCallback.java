/*
 * Turns a ReceiptValidator result into a PurchaseResult for
 * Promotion_Activity_new.handleVerifyResult. It also updates the verifying dialog opened by
 * showVerifyingDialog, switching it to a success state or to a retry and cancel prompt.
 */
package com.code.bluegeny.myhomeview.activity.viewer_mode.premium_upgrade_activity;

import cn.pedant.SweetAlert.SweetDialog;

import com.android.billingclient.api.Purchase;

import com.code.bluegeny.myhomeview.R;

import com.code.bluegeny.myhomeview.billing.PurchaseResult;
import com.code.bluegeny.myhomeview.billing.PurchaseData;

import com.code.bluegeny.myhomeview.billing.ReceiptValidator;

/**
 * Receives the verification result, cancels the dialog timeout and maps response.status to a
 * PurchaseResult.
 */
class PurchaseVerifyCallback implements ReceiptValidator.Callback {
    /**
     * The activity, purchase and dialog are read by DialogFinishListener and RetryClickListener
     * through this object.
     */
    final Promotion_Activity_new activity;
    final Purchase purchase;
    final SweetDialog dialog;

    PurchaseVerifyCallback(Promotion_Activity_new activity, Purchase purchase, SweetDialog dialog) {
        this.activity = activity;
        this.purchase = purchase;
        this.dialog = dialog;
    }

    @Override
    public void onResult(boolean success, PurchaseData response) {
        // Clears every pending message on the activity's handler, which removes the 30-second
        // timeout before any dialog change.
        if (activity.timeoutHandler != null) {
            activity.timeoutHandler.removeCallbacksAndMessages(null);
        }

        if (success) {
            // paymentState "1" maps to PaymentReceived, "2" to FreeTrial and "0" to
            // PaymentPending; null or any other value calls nothing, yet the dialog below still
            // switches to success.
            String status = response.paymentState;
            if (status != null) {
                if (status.equals("1")) {
                    activity.handleVerifyResult(purchase, PurchaseResult.PaymentReceived, response);
                } else if (response.paymentState.equals("2")) {
                    activity.handleVerifyResult(purchase, PurchaseResult.FreeTrial, response);
                } else if (response.paymentState.equals("0")) {
                    activity.handleVerifyResult(purchase, PurchaseResult.PaymentPending, response);
                }
            }

            if (dialog.isShowing()) {
                dialog.changeAlertType(2);
                dialog.setmOnSuccessTypeFinishListener(new DialogFinishListener(this));
            }
        } else {
            // The prompt is set up only while the dialog is visible, but the failure status is
            // always reported.
            if (dialog.isShowing()) {
                dialog.changeAlertType(1);
                dialog.setTitleText(R.string.verify_failed_title);
                dialog.setContentText(R.string.verify_failed_message);
                dialog.setConfirmButton(R.string.alert_retry, new RetryClickListener(this));
                dialog.setCancelButton(R.string.alert_cancle, new CancelClickListener(this));
                dialog.Show_Only_Cancel_AND_Confirm_Buttons();
            }
            activity.handleVerifyResult(purchase, PurchaseResult.FailedVeryfyReceipt, response);
        }
    }
}
