/*
 * Restarts camera mode after the app's own package is replaced, but only when the stored
 * is_camera_mode flag is true; otherwise it just logs an analytics event. Before restarting, it
 * stops if the Firebase auth check yields null, if a viewer, login or standby screen or the camera
 * service already reports itself shown, or if the exact-alarm reminder check returns false. Once
 * those pass, it refreshes the Drive grant preference and stops the camera service. It then shows
 * the standby screen and starts the countdown recovery service that matches the Android version.
 */
package com.code.bluegeny.myhomeview.reboot_upgrade_cameramode;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.q_2;

import com.code.bluegeny.myhomeview.activity.camera_mode.standby_mode.standby_activity_new.CCTV_Standby_Full_Activity_new;
import com.code.bluegeny.myhomeview.activity.viewer_mode.login_activity.google_login_Activity;
import com.code.bluegeny.myhomeview.activity.viewer_mode.login_activity.splash_login.Splash_Login_Activity;
import com.code.bluegeny.myhomeview.activity.viewer_mode.main_activity.MainActivity_Flipper;
import com.code.bluegeny.myhomeview.cameramode_service.MainActivity_Service;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Scope;
import com.google.firebase.auth.FirebaseAuth;

import utils.Analytics;
import utils.AppLog;
import utils.AppUtils;
import utils.ErrorLog;
import utils.UserPrefs;

import helper.ServiceHelper;

public class OnUpgradeReceiver extends BroadcastReceiver {

    /**
     * Copies whether the last signed-in Google account holds the drive.file scope into the
     * isGDriveGranted preference. With no account, the stored value is left as it was. Exceptions
     * are recorded and not rethrown, so the upgrade flow carries on.
     */
    private void updateGDrivePermission(Context context) {
        try {
            GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(context);

            if (account != null) {
                boolean hasPermission = GoogleSignIn.hasPermissions(
                        account, new Scope("https://www.googleapis.com/auth/drive.file"));
                if (hasPermission) {
                    new UserPrefs(context).putBoolean("isGDriveGranted", true);
                } else {
                    new UserPrefs(context).putBoolean("isGDriveGranted", false);
                }
                AppLog.logDebug("GN_OnUpgradeReceiver", "Google_Drive_permision_Preference_Update(): HasPermission=" + hasPermission);
            } else {
                AppLog.logDebug("GN_OnUpgradeReceiver", "Google_Drive_permision_Preference_Update(): account==null");
            }
        }catch(Exception e) {
            ErrorLog.record("GN_OnUpgradeReceiver", e);
        }
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Logging is set up before the action check so that every branch below can write to the
        // log.
        AppLog.init(context);

        // Only the own-package-replaced broadcast does any work; every other action falls through
        // silently.
        if (action.equals(Intent.ACTION_MY_PACKAGE_REPLACED)) {
            AppLog.logDebug("GN_OnUpgradeReceiver", "OnUpgradeReceiver()");

            try {
                // A missing preference reads as false, which takes the "not in camera mode"
                // branch.
                boolean is_camera_mode = new UserPrefs(context).getBoolean("is_camera_mode", false);
                if(is_camera_mode) {
                    AppLog.logDebug("GN_OnUpgradeReceiver", "OnUpgradeReceiver(): Restart Camera Mode");

                    FirebaseAuth fauth = FirebaseAuth.getInstance();
                    // If Firebase auth is absent or this call returns null, the restart is
                    // abandoned before anything is stopped, so the current state stays as it is.
                    if(fauth == null || fauth.e() == null) {
                        AppLog.logInfo("GN_OnUpgradeReceiver", "onUpgradeReceiver(): Not login, Do nothing!");
                        AppLog.logWarning("GN_OnUpgradeReceiver", "onUpgradeReceiver()", "Firebase Auth is Null");
                        return;
                    }

                    // Any one of these flags means an app screen is already up, so the upgrade
                    // handler leaves it to that screen.
                    if (MainActivity_Flipper.isAppRunning || Splash_Login_Activity.isActive() || google_login_Activity.isShown() || CCTV_Standby_Full_Activity_new.isShown()) {
                        AppLog.logInfo("GN_OnUpgradeReceiver", "onUpgradeReceiver(): Already Activity is shown, Do Nothing!");
                        return;
                    }

                    if(MainActivity_Service.isShown) {
                        AppLog.logInfo("GN_OnUpgradeReceiver", "onUpgradeReceiver(): Already Camera Mode is shown, Do Nothing!");
                        return;
                    }

                    // The reminder helper must return true to go on; a false result ends the
                    // restart here, while the camera service is still untouched.
                    if(AppUtils.ckeckAndRegisterExactAlarmReminder("GN_OnUpgradeReceiver", context, true) != true) {
                        AppLog.logInfo("GN_OnUpgradeReceiver", "onUpgradeReceiver(): Exact Alarm Reminder set off, Do Nothing!");
                        return;
                    }

                    // check and update google drive permission
                    updateGDrivePermission(context);

                    // The camera service is stopped both through the helper and directly, so the
                    // recovery service that starts below finds no camera service running.
                    ServiceHelper.stopCameraService("GN_OnUpgradeReceiver", context);
                    context.stopService(new Intent(context, MainActivity_Service.class));
                    q_2.f(context).d();

                    new UserPrefs(context).putBoolean("send_ReCCTVMode_msg", false);
                    new UserPrefs(context).putBoolean("show_CCTVMode_Off_msg", false);
                    // The two message flags are cleared before standby is shown, so standby starts
                    // with both set to false.
                    CCTV_Standby_Full_Activity_new.showStandby(context);

                    // Android Q and later get the 60-minute service that also checks notification
                    // permission and overlay state; older releases get the 5-minute service.
                    if(AppUtils.isAndroidQOrLater()) {
                        Recover_CameraMode_CountDown_Service_for_Q.Launcher.start(context);
                    } else {
                        Recover_CameraMode_CountDown_Service_below_Q.Launcher.start(context);
                    }
                    // The YES and NO events let analytics count upgrades that did and did not
                    // restart camera mode.
                    Analytics.logEvent("APP_UPDATED", "CAMERA_RESTARTED", "YES");
                }else{
                    AppLog.logDebug("GN_OnUpgradeReceiver", "ACTION_PACKAGE_REPLACED: Not in Camera Mode");
                    Analytics.logEvent("APP_UPDATED", "CAMERA_RESTARTED", "NO");
                }
            }
            catch(Exception e) {
                AppLog.logError("GN_OnUpgradeReceiver", "OnUpgradeReceiver()", e.getMessage());
                AppLog.logException(e);
            }
        }
    }
}
