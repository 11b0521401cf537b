/*
 * Handles the OK button of the logout dialog and starts the logout chain. It turns the dialog into
 * a non-cancelable progress view with a timeout, logs the event and reads the owner email and
 * Android ID. It then asks the database helper to log out. Success continues in
 * LogoutSuccessListener, while failure goes to both LogoutErrorListener and LogoutFailureListener.
 */
package com.code.bluegeny.myhomeview.activity.viewer_mode.main_activity;

import cn.pedant.SweetAlert.SweetDialog;

import com.code.bluegeny.myhomeview.firebase.AnalyticsLogger;
import com.code.bluegeny.myhomeview.firebase.CrashReporter;
import com.code.bluegeny.myhomeview.firebase.DeviceUtils;
import com.code.bluegeny.myhomeview.firebase.AppPrefs;

class LogoutClickListener implements SweetDialog.OnSweetClickListener {

    final MainActivity_Flipper flipper;
    final String userId;

    LogoutClickListener(MainActivity_Flipper flipper, String userId) {
        this.flipper = flipper;
        this.userId = userId;
    }

    @Override
    public void onClick(SweetDialog sweetDialog) {

        if (sweetDialog.isShowing() == true) {
            sweetDialog.changeAlertType(SweetDialog.PROGRESS_TYPE);
            sweetDialog.setCancelable(false);
            sweetDialog.setButtonsVisible(false);
            // 30000 ms gives a 30 second limit; unless ReauthListener cancels it first,
            // LogoutDismissListener closes the dialog, shows the timeout toast and finishes the
            // activity.
            sweetDialog.setPostDismissTime(30000, new LogoutDismissListener(this));
        }

        CrashReporter.debug( "GN_MainActivity_flip", "onOptionsItemSelected: logout Dialog OK");
        AnalyticsLogger.logEvent("LOGOUT",
                "USER_ID", userId);

        AppPrefs up = new AppPrefs(flipper);
        final String owner_email = up.getUserId();
        final String android_id = DeviceUtils.getAndroidId(flipper);

        // If the helper is null or the activity is gone, no logout request is sent, and only the
        // 30 second timeout ends the progress dialog.
        if( flipper.databaseHelper != null) {
            if( flipper.isActivityAlive() ) {

                // The failure listener registered with the activity is removed when the activity
                // stops; the plain one stays, so a failure while the activity is started triggers
                // both.
                flipper.databaseHelper.logout(owner_email, android_id).addOnSuccessListener(new LogoutSuccessListener(this, owner_email, android_id, sweetDialog)).addOnFailureListener(flipper, new LogoutErrorListener(this, sweetDialog)).addOnFailureListener(new LogoutFailureListener(this));
            }
        }
    }
}
