package com.code.bluegeny.myhomeview.activity.viewer_mode.premium_upgrade_activity;

import cn.pedant.SweetAlert.SweetDialog;

import com.android.billingclient.api.Purchase;

import res.StringIds;

import purchase.PurchaseStatus;
import purchase.VerifyResponse;

import billing.PurchaseVerifier;

/**
 * Receives the verification result, cancels the dialog timeout and maps response.status to a
 * PurchaseStatus.
 */
class PurchaseVerifyCallback implements PurchaseVerifier.Callback {
    final Promotion_Activity_new activity;
    final Purchase purchase;
    final SweetDialog dialog;

    PurchaseVerifyCallback(Promotion_Activity_new activity, Purchase purchase, SweetDialog dialog) {
        this.activity = activity;
        this.purchase = purchase;
        this.dialog = dialog;
    }

    @Override
    public void onResult(boolean success, VerifyResponse response) {
        if (activity.timeoutHandler != null) {
            // Removes every pending message on the handler, which cancels the 30 s timeout.
            activity.timeoutHandler.removeCallbacksAndMessages(null);
        }

        // "1" maps to paid, "2" to free trial and "0" to pending. A null or other status records
        // nothing, but the dialog still switches to success.
        if (success) {
            String status = response.status;
            if (status != null) {
                if (status.equals("1")) {
                    activity.handleVerifyResult(purchase, PurchaseStatus.PaymentReceived, response);
                } else if (response.status.equals("2")) {
                    activity.handleVerifyResult(purchase, PurchaseStatus.FreeTrial, response);
                } else if (response.status.equals("0")) {
                    activity.handleVerifyResult(purchase, PurchaseStatus.PaymentPending, response);
                }
            }

            // The timeout may already have dismissed the dialog, so it is changed only while still
            // showing.
            if (dialog.isShowing()) {
                dialog.changeAlertType(2);
                dialog.setmOnSuccessTypeFinishListener(new DialogFinishListener(this));
            }
        } else {
            if (dialog.isShowing()) {
                dialog.changeAlertType(1);
                dialog.setTitleText(StringIds.verify_failed_title);
                dialog.setContentText(StringIds.verify_failed_message);
                dialog.setConfirmButton(StringIds.retry, new RetryClickListener(this));
                dialog.setCancelButton(StringIds.cancel, new CancelClickListener(this));
                dialog.Show_Only_Cancel_AND_Confirm_Buttons();
            }
            // Reported after the dialog is set up. handleVerifyResult does nothing if the activity
            // is already finishing.
            activity.handleVerifyResult(purchase, PurchaseStatus.FailedVeryfyReceipt, response);
        }
    }
}
