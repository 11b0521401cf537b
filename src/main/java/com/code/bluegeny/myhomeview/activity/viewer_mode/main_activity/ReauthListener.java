/*
 * Receives the Google sign-out result, the last step of logout. On error it closes the progress
 * dialog, reports the exception and finishes the activity. On success, while the activity is
 * alive, it turns a still-showing dialog into a success dialog and hands the redirect to
 * AlertFinishListener. If the dialog has already closed, it redirects to login at once.
 */
package com.code.bluegeny.myhomeview.activity.viewer_mode.main_activity;

import cn.pedant.SweetAlert.SweetDialog;
import com.code.bluegeny.myhomeview.google_login.GoogleSignInManager;

import com.code.bluegeny.myhomeview.firebase.CrashReporter;

class ReauthListener implements GoogleSignInManager.SignOutCallback {

    final LogoutCompleteListener completeListener;

    ReauthListener(LogoutCompleteListener completeListener) {
        this.completeListener = completeListener;
    }

    @Override
    public void onError(Exception e) {
        if (completeListener.successListener.progressDialog != null) {
            if (completeListener.successListener.progressDialog.isShowing() == true) {
                completeListener.successListener.progressDialog.dismiss();
            }
        }

        CrashReporter.error( "GN_MainActivity_flip", e);
        // Finish is skipped if the activity is already destroyed or finishing.
        if( (!completeListener.successListener.clickListener.flipper.isDestroyed()) && (!completeListener.successListener.clickListener.flipper.isFinishing()) ) {
            // 오류 발생하면 그냥 finish()
            completeListener.successListener.clickListener.flipper.finish();
        }
    }

    @Override
    public void onComplete() {
        if( !completeListener.successListener.clickListener.flipper.isActivityAlive() ) {
            return ;
        }

        if( completeListener.successListener.progressDialog.isShowing() == true) {
            completeListener.successListener.progressDialog.changeAlertType(SweetDialog.SUCCESS_TYPE);
            completeListener.successListener.progressDialog.setButtonsVisible(false);
            // Cancels the 30 second timeout so LogoutDismissListener cannot finish the activity
            // while the success dialog is playing.
            completeListener.successListener.progressDialog.Cancel_PostDismiss_Progress();
            completeListener.successListener.progressDialog.setmOnSuccessTypeFinishListener(new AlertFinishListener(this));
        } else {
            // The dialog is already gone, so there is no animation to wait for, and the redirect
            // runs at once.
            completeListener.successListener.clickListener.flipper.redirectToLogin();
        }
    }


}
