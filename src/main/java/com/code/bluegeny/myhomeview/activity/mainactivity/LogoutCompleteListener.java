/*
 * Runs when the sign-out task started by LogoutSuccessListener completes. It ignores the task's
 * outcome. It then tells accountListener and logoutCallback about the logout, passing the account
 * id and, to logoutCallback, the registration token. Each is set to null after its call so it
 * fires only once. Last, it asks LoginManager to log out, with LogoutSignOutCallback as the next
 * step. Nothing runs if the activity is no longer alive.
 */
package com.code.bluegeny.myhomeview.activity.mainactivity;

import com.code.bluegeny.myhomeview.activity.login_activity.LoginManager;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

class LogoutCompleteListener implements OnCompleteListener<Void> {
    final LogoutSuccessListener successListener;

    LogoutCompleteListener(LogoutSuccessListener successListener) {
        this.successListener = successListener;
    }

    public void onComplete(Task<Void> task) {
        if (this.successListener.clickListener.activity.isActivityAlive()) {
            if (this.successListener.clickListener.activity.accountListener != null) {
                this.successListener.clickListener.activity.accountListener.onLoggedOut(this.successListener.accountId);
                this.successListener.clickListener.activity.accountListener = null;
            }
            if (this.successListener.clickListener.activity.logoutCallback != null) {
                this.successListener.clickListener.activity.logoutCallback.onLoggedOut(this.successListener.accountId, this.successListener.deviceId);
                this.successListener.clickListener.activity.logoutCallback = null;
            }
            new LoginManager(this.successListener.clickListener.activity).logout("GN_MainActivity", new LogoutSignOutCallback(this));
        }
    }
}
