/*
 * Runs when the user confirms logout in the SweetDialog. It turns the dialog into a non-cancelable
 * progress state with its buttons hidden, logs the event, then asks the flipper's logoutRepository
 * to log out remotely for the stored user id and the device id. Success continues the chain in
 * LogoutSuccessListener; failure reaches both LogoutErrorListener, bound to the flipper's
 * lifecycle, and LogoutFailureListener.
 */
package com.code.bluegeny.myhomeview.activity_new_cctv;

import cn.pedant.SweetAlert.SweetDialog;

import m4.AccountStore;
import m4.Analytics;
import m4.AppLog;
import m4.AppUtils;

class LogoutClickListener implements SweetDialog.OnSweetClickListener {

    final MainActivity_Flipper flipper;
    final String userId;

    LogoutClickListener(MainActivity_Flipper flipper, String userId){
        this.flipper = flipper;
        this.userId = userId;
    }

    @Override
    public void onClick(final SweetDialog sDialog) {
        if(sDialog.isShowing()) {
            // Switch the dialog to its progress state while logging out
            sDialog.changeAlertType(SweetDialog.PROGRESS_TYPE);
            sDialog.setCancelable(false);
            sDialog.setButtonsVisible(false);
            // LogoutDismissListener gets a time of 30*1000 = 30,000 ms; its handler dismisses the
            // dialog, shows a wait toast and finishes the activity.
            sDialog.setPostDismissTime(30*1000,new LogoutDismissListener(this));
        }
        AppLog.log("GN_MainActivity_flip", "onOptionsItemSelected: logout Dialog OK");

        Analytics.logEvent("LOGOUT", "USER_ID", userId);
        String UserId = new AccountStore(flipper).getUserId("GN_MainActivity_flip");
        String deviceId = AppUtils.getDeviceId(flipper);

        // The remote call is skipped when the repository is null or the flipper is not active.
        if(flipper.logoutRepository!=null && flipper.isActive()){
            // The addOnFailureListener form that takes an activity is the Tasks API variant that
            // removes the listener when that activity stops.
            flipper.logoutRepository.logoutRemote(UserId, deviceId)
                    .addOnSuccessListener(new LogoutSuccessListener(this, UserId, deviceId, sDialog))
                    .addOnFailureListener(flipper, new LogoutErrorListener(this, sDialog))
                    .addOnFailureListener(new LogoutFailureListener(this));
        }
    }
}
