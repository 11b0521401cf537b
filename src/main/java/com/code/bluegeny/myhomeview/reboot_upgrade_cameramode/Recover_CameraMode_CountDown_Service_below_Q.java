/*
 * Foreground service used as the pre-Q recovery path. It polls once a second for up to five
 * minutes and opens the camera-mode restart screen once the device has internet. Each start posts
 * notification 2478 and restarts the countdown. Every tick that sees internet calls
 * recoverCameraMode, which ends the service early when a viewer or login screen or the camera
 * service already runs. Otherwise it launches the restart activity if that activity is not already
 * active, then finishes. The static running flag is true from onStartCommand until onDestroy.
 */
package com.code.bluegeny.myhomeview.reboot_upgrade_cameramode;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.IBinder;

import com.code.bluegeny.myhomeview.activity.Restart_CameraMode_Activity;
import com.code.bluegeny.myhomeview.google_login.google_login_Activity;
import com.code.bluegeny.myhomeview.activity.viewer_mode.login_activity.splash_login.Splash_Login_Activity;
import com.code.bluegeny.myhomeview.activity.viewer_mode.main_activity.MainActivity_Flipper;
import com.code.bluegeny.myhomeview.mainactivity_service.MainActivity_Service;

import com.code.bluegeny.myhomeview.firebase.CrashReporter;
import com.code.bluegeny.myhomeview.firebase.DeviceUtils;

import com.code.bluegeny.myhomeview.R;
import com.code.bluegeny.myhomeview.notification.RebootCameraNotification;

public class Recover_CameraMode_CountDown_Service_below_Q extends Service {

    private CountDownTimer countDownTimer;
    /**
     * Static, so other classes can query it through isRunning without a binding. It is set in
     * onStartCommand and cleared in onDestroy.
     */
    private static boolean running = false;

    public static boolean isRunning(){return running;}

    /**
     * Removes the foreground notification before stopping, so notification 2478 does not stay
     * posted after the service ends.
     */
    private void finishService() {
        CrashReporter.logDebug("GN_Recover_Cam_Serv", "finish_service()");
        stopForeground(true);
        stopSelf();
    }
    private void recoverCameraMode() {
        CrashReporter.logDebug("GN_Recover_Cam_Serv", "recover_camera_mode()");
        if(MainActivity_Flipper.isAppRunning || Splash_Login_Activity.isActive() || google_login_Activity.isResumed) {
            CrashReporter.logDebug("GN_Recover_Cam_Serv", "recover_camera_mode(): MainActivity is shown, finish service.");
            finishService();
            return;
        }

        //if basic Activities are not alive or showing but MainActivity_Service is alive,
        //it will not try to recover Camera Mode Restart Activity
        if(MainActivity_Service.isRunning){
            CrashReporter.logDebug("GN_Recover_Cam_Serv", "recover_camera_mode(): MainActivity_Service is shown, finish service.");
            finishService();
            return;
        }

        // Returns without finishing, so the countdown keeps ticking and retries on the next
        // second.
        if(!DeviceUtils.hasInternet("GN_Recover_Cam_Serv", this)) {
            CrashReporter.logDebug("GN_Recover_Cam_Serv", "recover_camera_mode(): No Internet Connection");
            return;
        }

        // The active check stops a second restart activity from opening when one is already up.
        if(!Restart_CameraMode_Activity.active) {
            Restart_CameraMode_Activity.Launcher.startRecover(this);
        }

        finishService();
    }

    private void startCountDown() {
        CrashReporter.logDebug("GN_Recover_Cam_Serv", "start_count_down()");
        //finish Service after 5 mins

        if(countDownTimer == null) {
            // 5 × 60 × 1000 = 300000 ms total with a 1000 ms tick, so there are at most about 300
            // recovery attempts before onFinish.
            countDownTimer = new CountDownTimer(5 * 60 * 1000, 1000) {

                //This function will called every 1000 ms
                @Override
                public void onTick(long l) {
                    //every 1 sec, check internet connection
                    if(DeviceUtils.hasInternet("GN_Recover_Cam_Serv", Recover_CameraMode_CountDown_Service_below_Q.this)) {
                        // Internet is checked here and again inside recoverCameraMode, so an
                        // offline tick returns before running any of the screen checks.
                        recoverCameraMode();
                    }
                }

                @Override
                public void onFinish() {
                    finishService();
                }
            };
        }
        // Cancelling first means a repeated onStartCommand restarts the full five minutes instead
        // of running two countdowns on the one timer.
        countDownTimer.cancel();
        countDownTimer.start();
    }

    @Override
    public void onDestroy() {
        CrashReporter.logDebug("GN_Recover_Cam_Serv", "onDestroy()");
        // Cleared before the timer is cancelled, so isRunning reports false from here on.
        running = false;
        if(countDownTimer!= null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        stopForeground(true);
        stopSelf();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        running = true;
        CrashReporter.init(this);
        CrashReporter.logDebug("GN_Recover_Cam_Serv", "onStartCommand()");
        // Posted straight away, as a service started through startForegroundService must call
        // startForeground promptly.
        startForeground(2478, RebootCameraNotification.create(this, getString(R.string.noti_reboot_cameramode_msg), true, true));
        startCountDown();
        // START_STICKY lets the system recreate the service after it is killed; the intent is
        // never read here, so a null intent on recreation is harmless.
        return START_STICKY;
    }


    public abstract static class Launcher {
        public static void start(Context context) {
            Intent intent = new Intent(context, Recover_CameraMode_CountDown_Service_below_Q.class);

            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // On Android O and later, startForegroundService is needed to start the service from
            // the background; only older releases use plain startService.
            if (DeviceUtils.isForegroundServiceRequired()) {
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startForegroundService(intent);
            }else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent);
            }else{
                context.startService(intent);
            }
        }
    }

}
