/*
 * Continues after LoginManager.logout. onError dismisses the progress dialog, reports the error
 * and finishes the activity if it is still alive. onComplete, while the dialog still shows,
 * switches it to the success type and cancels the 30-second fallback. It then hands the final step
 * to LogoutTypeFinishListener, so onLogoutComplete runs only after the success animation ends and
 * the dialog closes. If the dialog is gone, it calls onLogoutComplete directly.
 */
package com.code.bluegeny.myhomeview.activity.mainactivity;

import com.code.bluegeny.myhomeview.activity.login_activity.LoginManager;

import util.CrashReporter;

class LogoutSignOutCallback implements LoginManager.LoginCallback {
    final LogoutCompleteListener completeListener;

    LogoutSignOutCallback(LogoutCompleteListener completeListener) {
        this.completeListener = completeListener;
    }

    public void onError(Exception e) {
        if (this.completeListener.successListener.progressDialog != null && this.completeListener.successListener.progressDialog.isShowing()) {
            this.completeListener.successListener.progressDialog.dismiss();
        }
        CrashReporter.recordError("GN_MainActivity", e);

        if (!this.completeListener.successListener.clickListener.activity.isDestroyed() && !this.completeListener.successListener.clickListener.activity.isFinishing()) {
            this.completeListener.successListener.clickListener.activity.finish();
        }
    }

    public void onComplete() {
        if (this.completeListener.successListener.clickListener.activity.isActivityAlive()) {
            if (this.completeListener.successListener.progressDialog.isShowing()) {
                this.completeListener.successListener.progressDialog.changeAlertType(SweetDialog.SUCCESS_TYPE);
                this.completeListener.successListener.progressDialog.setButtonsVisible(false);
                // Without this cancel, the timer's LogoutDismissListener would still show the wait
                // toast and finish the activity after a logout that succeeded.
                this.completeListener.successListener.progressDialog.Cancel_PostDismiss_Progress();
                this.completeListener.successListener.progressDialog.setmOnSuccessTypeFinishListener(new LogoutTypeFinishListener(this));
                // Returning here keeps onLogoutComplete from running both now and after the dialog
                // is dismissed.
                return;
            }
            this.completeListener.successListener.clickListener.activity.onLogoutComplete();
        }
    }
}
