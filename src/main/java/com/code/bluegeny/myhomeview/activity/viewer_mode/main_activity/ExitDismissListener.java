/*
 * When the success dialog is dismissed, it sends the user to the login screen.
 */
package com.code.bluegeny.myhomeview.activity.viewer_mode.main_activity;

import android.content.DialogInterface;

class ExitDismissListener implements DialogInterface.OnDismissListener {

    final AlertFinishListener alertFinishListener;

    ExitDismissListener(AlertFinishListener alertFinishListener) {
        this.alertFinishListener = alertFinishListener;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Walks back through AlertFinishListener, ReauthListener, LogoutCompleteListener,
        // LogoutSuccessListener and LogoutClickListener to reach the activity.
        alertFinishListener.reauthListener.completeListener.successListener.clickListener.flipper.redirectToLogin();
    }
}
