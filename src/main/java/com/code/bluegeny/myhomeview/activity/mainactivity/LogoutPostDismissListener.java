/*
 * Last step of the successful logout. When the success dialog is dismissed, it reaches back
 * through the chain of listeners, each holding the one before, to call
 * MainActivity.onLogoutComplete.
 */
package com.code.bluegeny.myhomeview.activity.mainactivity;

import android.content.DialogInterface;

class LogoutPostDismissListener implements DialogInterface.OnDismissListener {
    final LogoutTypeFinishListener typeFinishListener;

    LogoutPostDismissListener(LogoutTypeFinishListener typeFinishListener) {
        this.typeFinishListener = typeFinishListener;
    }

    public void onDismiss(DialogInterface dialog) {
        this.typeFinishListener.signOutCallback.completeListener.successListener.clickListener.activity.onLogoutComplete();
    }
}
