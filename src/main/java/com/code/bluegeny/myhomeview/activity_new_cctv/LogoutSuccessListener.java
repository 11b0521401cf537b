/*
 * After the remote logout succeeds, signs out through FirebaseLogout if the flipper is still
 * active, passing a TaskCompleteListener that continues the chain. The user id, device id and
 * dialog are kept here so later listeners can reach them through this object.
 */
package com.code.bluegeny.myhomeview.activity_new_cctv;

import cn.pedant.SweetAlert.SweetDialog;

import com.google.android.gms.tasks.OnSuccessListener;

import p4.FirebaseLogout;

class LogoutSuccessListener implements OnSuccessListener<Void> {
    final LogoutClickListener clickListener;
    final String userId;
    final String deviceId;
    final SweetDialog dialog;

    LogoutSuccessListener(LogoutClickListener clickListener, String userId, String deviceId, SweetDialog dialog){
        this.clickListener = clickListener;
        this.userId = userId;
        this.deviceId = deviceId;
        this.dialog = dialog;
    }

    @Override
    public void onSuccess(Void aVoid) {
        if(clickListener.flipper.isActive()) {
            new FirebaseLogout().signOut(clickListener.flipper, new TaskCompleteListener(this));
        }
    }

}
