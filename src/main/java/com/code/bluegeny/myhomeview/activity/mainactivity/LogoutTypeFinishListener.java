/*
 * Runs when the dialog's success animation ends. It sets LogoutPostDismissListener as the dismiss
 * listener before dismissing, so the dismissal itself leads on to onLogoutComplete.
 */
package com.code.bluegeny.myhomeview.activity.mainactivity;

import cn.pedant.SweetAlert.SweetDialog;

class LogoutTypeFinishListener implements SweetDialog.OnSuccessTypeFinishListener {
    final LogoutSignOutCallback signOutCallback;

    LogoutTypeFinishListener(LogoutSignOutCallback signOutCallback) {
        this.signOutCallback = signOutCallback;
    }

    public void onComplete(SweetDialog sweetAlertDialog) {
        sweetAlertDialog.setOnDismissListener(new LogoutPostDismissListener(this));
        sweetAlertDialog.dismiss();
    }
}
