package com.code.bluegeny.myhomeview.activity.viewer_mode.main_activity;

import cn.pedant.SweetAlert.SweetDialog;

import com.google.android.gms.tasks.OnSuccessListener;

import com.code.bluegeny.myhomeview.firebase.message.DeviceMessenger;

/**
 * After the server logout has removed this device's data, this tells the user's other devices to
 * reload their lists. userId holds the owner email and deviceId the Android ID.
 */
class LogoutSuccessListener implements OnSuccessListener<Void> {

    final LogoutClickListener clickListener;
    final String userId;
    final String deviceId;
    final SweetDialog progressDialog;

    LogoutSuccessListener(LogoutClickListener clickListener, String userId, String deviceId, SweetDialog progressDialog) {
        this.clickListener = clickListener;
        this.userId = userId;
        this.deviceId = deviceId;
        this.progressDialog = progressDialog;
    }

    @Override
    public void onSuccess(Void aVoid) {

        // The chain stops here if the activity is gone.
        if( clickListener.flipper.isActivityAlive() ) {
            new DeviceMessenger().sendReloadAndNotify(clickListener.flipper, new LogoutCompleteListener(this));
        }
    }
}
