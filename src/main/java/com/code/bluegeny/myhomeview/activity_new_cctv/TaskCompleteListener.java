/*
 * Runs when the sign-out task completes, whether it succeeded or failed, and acts only while the
 * flipper is active. It clears the user from pendingUserCallback and fires logoutCallback with the
 * user and device id, setting each to null so it fires once. It then starts a new login, whose
 * result goes to LoginResultHandler.
 */
package com.code.bluegeny.myhomeview.activity_new_cctv;

import androidx.annotation.NonNull;

import com.code.bluegeny.myhomeview.activity.login_activity.LoginManager;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

class TaskCompleteListener implements OnCompleteListener<Void> {
    final LogoutSuccessListener successListener;

    TaskCompleteListener(LogoutSuccessListener successListener){
        this.successListener = successListener;
    }

    @Override
    public void onComplete(@NonNull Task<Void> task) {
        if(successListener.clickListener.flipper.isActive()) {
            if(successListener.clickListener.flipper.pendingUserCallback!=null) {
                successListener.clickListener.flipper.pendingUserCallback.clearUser(successListener.userId);
                successListener.clickListener.flipper.pendingUserCallback = null;
            }

            if(successListener.clickListener.flipper.logoutCallback!=null) {
                successListener.clickListener.flipper.logoutCallback.onLogout(successListener.userId, successListener.deviceId);
                successListener.clickListener.flipper.logoutCallback = null;
            }
            new LoginManager(successListener.clickListener.flipper).login("GN_MainActivity_flip",new LoginResultHandler(this));
        }
    }
}
