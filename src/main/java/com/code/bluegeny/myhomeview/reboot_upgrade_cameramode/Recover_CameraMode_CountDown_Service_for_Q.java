/*
 * Foreground service used as the recovery path on Android Q and later. On start it stops the
 * camera service, prepares ServiceStarter and runs a one-hour countdown that calls
 * recoverCameraMode every second. Each attempt finishes the service if a viewer, login screen or
 * the camera service is already running. Otherwise, with internet, it shows a notice and stops
 * when notification permission is missing, opens the restart activity when an overlay or the
 * standby overlay is shown, or starts only the main service when background starts are not
 * allowed. Without internet, or when background starts are allowed and no overlay shows, an
 * attempt leaves the service running and the next tick tries again.
 */
package com.code.bluegeny.myhomeview.reboot_upgrade_cameramode;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.IBinder;

import com.code.bluegeny.myhomeview.activity.Restart_CameraMode_Activity;
import com.code.bluegeny.myhomeview.activity_new_cctv.standby_activity_new.CCTV_Standby_Full_Activity_new;
import com.code.bluegeny.myhomeview.google_login.google_login_Activity;
import com.code.bluegeny.myhomeview.activity.viewer_mode.login_activity.splash_login.Splash_Login_Activity;
import com.code.bluegeny.myhomeview.activity.viewer_mode.main_activity.MainActivity_Flipper;
import com.code.bluegeny.myhomeview.mainactivity_service.MainActivity_Service;
import com.code.bluegeny.myhomeview.mainactivity_service.ServiceStarter;

import com.code.bluegeny.myhomeview.notification.RebootCameraNotification;

import com.code.bluegeny.myhomeview.R;

import com.code.bluegeny.myhomeview.firebase.CrashReporter;
import com.code.bluegeny.myhomeview.firebase.DeviceUtils;

import com.code.bluegeny.myhomeview.notification.SimpleNotifier;


public class Recover_CameraMode_CountDown_Service_for_Q extends Service {

    private CountDownTimer countDownTimer;
    /**
     * Static, so callers can check isRunning without binding. It is true from onStartCommand until
     * onDestroy.
     */
    private static boolean running = false;

    private boolean pending = false;

    public static boolean isRunning(){return running;}

    private void finishService() {
        CrashReporter.logDebug("GN_Recover_Cam_Serv_Q", "finish_service()");
        stopForeground(true);
        stopSelf();
    }

    /**
     * The checks run in order. The first branch that calls finishService ends the service;
     * branches that return without finishing leave the countdown running.
     */
    private void recoverCameraMode() {
        CrashReporter.logDebug("GN_Recover_Cam_Serv_Q", "recover_camera_mode()");
        if(MainActivity_Flipper.isAppRunning || Splash_Login_Activity.isActive() || google_login_Activity.isResumed) {
            CrashReporter.logDebug("GN_Recover_Cam_Serv_Q", "recover_camera_mode(): MainActivity is shown, finish service.");
            finishService();
            return;
        }


        //if basic Activities are not alive or showing but MainActivity_Service is alive,
        //it will not try to recover Camera Mode Restart Activity
        if(MainActivity_Service.isRunning){
            CrashReporter.logDebug("GN_Recover_Cam_Serv_Q", "recover_camera_mode(): MainActivity_Service is shown, finish service.");
            finishService();
            return;
        }


        // Offline ticks return without finishing, so retries go on until the hour ends.
        if(!DeviceUtils.hasInternet("GN_Recover_Cam_Serv_Q", this)) {
            CrashReporter.logDebug("GN_Recover_Cam_Serv_Q", "recover_camera_mode(): No Internet Connection");
            return;
        }

        // Without notification permission the service shows notice 5486 with the recover texts and
        // stops. It does not keep retrying.
        if(!DeviceUtils.hasNotificationPermission(this)) {
            new SimpleNotifier().showNotice(this, getString(R.string.recover_notice_title), getString(R.string.recover_notice_message), 5486);
            finishService();
            return;
        }

        boolean isOverlay = DeviceUtils.isScreenOverlay(Recover_CameraMode_CountDown_Service_for_Q.this);
        boolean isStandbyIsShown = CCTV_Standby_Full_Activity_new.isScreenOverlayShown();
        // With a system overlay permission or the standby overlay on screen, the restart activity
        // is launched directly; the active check prevents opening a duplicate.
        if(isOverlay == true || isStandbyIsShown == true) {
            CrashReporter.logDebug("GN_Recover_Cam_Serv_Q", "recover_camera_mode(): isScreenOverlay=true, Restart Camera Mode Activity");
            if(Restart_CameraMode_Activity.active == false) {
                Restart_CameraMode_Activity.Launcher.startRecover(this);
            }
            finishService();
            return;
        }

        // if the activity cannot be started from the background, start only the main service
        if(!DeviceUtils.canStartFromBackground()) {
            CrashReporter.logDebug("GN_Recover_Cam_Serv_Q", "recover_camera_mode(): Q, Start only MainService");
            ServiceStarter.Launcher.start(this);
            finishService();
            return;
        }
    }

    private void startCountDown() {
        CrashReporter.logDebug("GN_Recover_Cam_Serv_Q", "start_count_down_Q()");
        //finish Service after 60 mins

        if(countDownTimer == null) {
            // 60 × 60 × 1000 = 3600000 ms with a 1000 ms tick, so there are up to about 3600
            // attempts. Unlike the pre-Q service, no internet check is made before calling
            // recoverCameraMode.
            countDownTimer = new CountDownTimer(60 * 60 * 1000, 1000) {

                //This function will called every 1000 ms
                @Override
                public void onTick(long l) {
                    //every 1 sec, try to recover camera mode
                    recoverCameraMode();
                }

                @Override
                public void onFinish() {
                    CrashReporter.logDebug("GN_Recover_Cam_Serv_Q", "start_new_mainactivtiy(): onFinish()");
                    finishService();
                }
            };
        }
        // Cancel then start resets the hour on every onStartCommand instead of stacking timers.
        countDownTimer.cancel();
        countDownTimer.start();
    }

    @Override
    public void onDestroy() {
        // Cleared first so isRunning is false while teardown runs.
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
        CrashReporter.logDebug("GN_Recover_Cam_Serv_Q", "onStartCommand()");
        // Uses id 5485, which differs from notice 5486 posted in recoverCameraMode, so both can be
        // shown together.
        startForeground(5485, RebootCameraNotification.create(this, getString(R.string.noti_reboot_cameramode_msg), true, true));

        // The camera service is stopped and ServiceStarter prepared before the countdown. This way
        // the first tick's MainActivity_Service.isRunning check sees a stopped service, unless
        // something restarts it.
        stopService(new Intent(this, MainActivity_Service.class));
        ServiceStarter.prepare(this);

        startCountDown();
        // START_STICKY asks the system to recreate the service after it is killed; each recreation
        // restarts the full one-hour countdown.
        return START_STICKY;
    }

    public abstract static class Launcher {
        public static void start(Context context) {
            Intent intent = new Intent(context, Recover_CameraMode_CountDown_Service_for_Q.class);

            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // On Android O and later the service must be started with startForegroundService;
            // startService is used only below O.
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
