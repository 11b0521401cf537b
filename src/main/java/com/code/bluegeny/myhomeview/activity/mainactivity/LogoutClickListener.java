/*
 * Handles OK in the logout confirmation dialog. It turns the dialog into a non-cancelable progress
 * spinner with a 30-second fallback, logs the event, and asks userDeviceManager to unregister this
 * device's registration token for the account. On success the chain goes on in
 * LogoutSuccessListener, which signs out. On failure LogoutFailureListener ends it.
 */
package com.code.bluegeny.myhomeview.activity.mainactivity;

import cn.pedant.SweetAlert.SweetDialog;

import util.Analytics;
import util.AccountStore;
import util.AppLog;
import util.AppUtils;

class LogoutClickListener implements SweetDialog.OnSweetClickListener {
    final MainActivity activity;
    final String userId;

    LogoutClickListener(MainActivity activity, String userId) {
        this.activity = activity;
        this.userId = userId;
    }

    public void onClick(SweetDialog sweetAlertDialog) {
        if (sweetAlertDialog.isShowing()) {
            sweetAlertDialog.changeAlertType(SweetDialog.PROGRESS_TYPE);
            sweetAlertDialog.setCancelable(false);
            sweetAlertDialog.setButtonsVisible(false);
            // After 30000 ms LogoutDismissListener shows a wait toast and finishes the activity,
            // unless the success path cancels this timer first.
            sweetAlertDialog.setPostDismissTime(30000, new LogoutDismissListener(this));
        }

        AppLog.log("GN_MainActivity", "onOptionsItemSelected: logout Dialog OK");
        Analytics.logEvent("LOGOUT", "USER_ID", this.userId);

        String account_str = new AccountStore(this.activity).getAccountId("GN_MainActivity");
        String registrationTokenString = AppUtils.getRegistrationToken(this.activity);

        // The failure listener is tied to the activity, so the Tasks library drops it when the
        // activity stops. The success listener is not tied to it.
        if ((this.activity.userDeviceManager != null) && activity.isActivityAlive()) {
            this.activity.userDeviceManager.unregisterDevice(account_str, registrationTokenString)
                    .addOnSuccessListener(new LogoutSuccessListener(this, account_str, registrationTokenString, sweetAlertDialog))
                    .addOnFailureListener(this.activity, new LogoutFailureListener(this, sweetAlertDialog));
        }

    }
}
