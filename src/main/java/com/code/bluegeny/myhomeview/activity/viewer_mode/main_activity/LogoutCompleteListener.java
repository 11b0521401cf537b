/*
 * After the reload notice, it stops the device and viewer message listeners while the activity is
 * alive. It clears their fields so they are not stopped twice, then signs out of Google, with
 * ReauthListener taking the result. If the activity is gone, nothing runs, and the progress dialog
 * is left to its timeout.
 */
package com.code.bluegeny.myhomeview.activity.viewer_mode.main_activity;

import com.code.bluegeny.myhomeview.google_login.GoogleSignInManager;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

/**
 * onComplete runs after the reload notice whether it succeeded or failed, since the task result is
 * never read.
 */
class LogoutCompleteListener implements OnCompleteListener {

    final LogoutSuccessListener successListener;

    LogoutCompleteListener(LogoutSuccessListener successListener) {
        this.successListener = successListener;
    }

    @Override
    public void onComplete(Task task) {
        if( successListener.clickListener.flipper.isActivityAlive() ) {
            if( successListener.clickListener.flipper.deviceMessageListener != null) {
                // The device listener is stopped by owner email alone, while the viewer listener
                // needs both the email and the Android ID.
                successListener.clickListener.flipper.deviceMessageListener.stop(successListener.userId);
                successListener.clickListener.flipper.deviceMessageListener = null;
            }
            if( successListener.clickListener.flipper.viewerMessageListener  != null) {
                successListener.clickListener.flipper.viewerMessageListener.stop(successListener.userId, successListener.deviceId);
                successListener.clickListener.flipper.viewerMessageListener = null;
            }
             // Sign-out comes last, after both message listeners have been stopped.
             GoogleSignInManager.getInstance().signOut(successListener.clickListener.flipper, "GN_MainActivity_flip", new ReauthListener(this));
        }
    }


}
