/*
 * Keeps the account id, the registration token and the progress dialog for the later steps of the
 * chain. Once the device unregister succeeds, and only while the activity is alive, it signs out
 * through FirebaseLogout with LogoutCompleteListener as the next step.
 */
package com.code.bluegeny.myhomeview.activity.mainactivity;

import cn.pedant.SweetAlert.SweetDialog;

import com.google.android.gms.tasks.OnSuccessListener;

import remote.FirebaseLogout;

class LogoutSuccessListener implements OnSuccessListener<Void> {
    final LogoutClickListener clickListener;
    final String accountId;
    final String deviceId;
    final SweetDialog progressDialog;

    LogoutSuccessListener(LogoutClickListener clickListener, String account_str, String registrationTokenString, SweetDialog progressDialog) {
        this.clickListener = clickListener;
        this.accountId = account_str;
        // The registration token is stored as deviceId, and LogoutCompleteListener later passes it
        // to logoutCallback.
        this.deviceId = registrationTokenString;
        this.progressDialog = progressDialog;
    }

    public void onSuccess(Void aVoid) {
        if (this.clickListener.activity.isActivityAlive()) {
            new FirebaseLogout().signOut(this.clickListener.activity, new LogoutCompleteListener(this));
        }
    }
}
