/*
 * Handles each keep-alive alarm. It checks Firebase auth, camera mode and the network, and on a
 * fast connection adds one to a per-user keep-alive counter in the Firebase database. It may also
 * restart the standby screen and schedules the alarm again when repeating is set. The static flag
 * isFBUpdating allows one counter read/write at a time, and every database callback clears it. A
 * 20-second Handler watchdog is posted before the update starts and removed by clearHandler when a
 * callback finishes. If the watchdog fires first, the user's Firebase database is reset.
 */
package com.code.bluegeny.myhomeview.activity.camera_mode.helper.keep_connect_manager;

import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;

import androidx.core.app.NotificationManagerCompat;

import com.code.bluegeny.myhomeview.activity_new_cctv.standby_activity_new.CCTV_Standby_Full_Activity_new;
import com.code.bluegeny.myhomeview.broadcast_receiver.CCTVModeOffReceiver;
import com.code.bluegeny.myhomeview.mainactivity_service.MainActivity_Service;
import com.code.bluegeny.myhomeview.reboot_upgrade_cameramode.Recover_CameraMode_CountDown_Service_below_Q;
import com.code.bluegeny.myhomeview.reboot_upgrade_cameramode.Recover_CameraMode_CountDown_Service_for_Q;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;

import com.code.bluegeny.myhomeview.firebase.keep_connect_manager.KeepAliveAlarm;

import com.code.bluegeny.myhomeview.firebase.AnalyticsLogger;
import com.code.bluegeny.myhomeview.firebase.CrashReporter;
import com.code.bluegeny.myhomeview.firebase.DeviceUtils;
import com.code.bluegeny.myhomeview.firebase.SettingsStore;
import com.code.bluegeny.myhomeview.firebase.AppPrefs;

import com.code.bluegeny.myhomeview.firebase.database.UserDatabase;

public class Firebase_KeepAlive_AlarmManager_Receiver extends BroadcastReceiver {

    /**
     * Holds the pending watchdog. Only callbacks created by this same receiver instance can remove
     * it through clearHandler.
     */
    private Handler handler;
    /**
     * Set in onReceive and read later by restartCameraMode's analytics event and by the watchdog
     * runnable.
     */
    private String userId;

    /**
     * Static, so it is shared by all receiver instances across broadcasts and blocks a second
     * counter update while one is in flight.
     */
    private static boolean isFBUpdating = false;
    /**
     * Lets other code clear the flag. While it stays true, neither a new watchdog nor a new
     * counter update starts.
     */
    public static void resetFbUpdating(){
        isFBUpdating = false;
    }


    /**
     * A null token removes every pending callback and message, which cancels the watchdog. Nulling
     * the field lets scheduleDelayedCheck create a fresh Handler.
     */
    private void clearHandler() {
        if(handler!=null){
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
    }



    @Override
    public void onReceive(final Context context, Intent intent) {
        CrashReporter.logInfo("GN_FB_KeepAlive_Rcvr", "onReceived()");

        // If any part of the signed-in user is missing, camera mode is closed and the method
        // returns without scheduling another alarm.
        if( FirebaseAuth.getInstance()== null ||
            FirebaseAuth.getInstance().getCurrentUser()== null ||
                FirebaseAuth.getInstance().getCurrentUser().getUid() ==null  ) {
            CrashReporter.logWarn("GN_FB_KeepAlive_Rcvr", "onReceive(): Not Auth!");

            // Auth 에러나면 Camera mode를 끈다.
            CCTVModeOffReceiver.CameraModeBroadcaster.sendCloseCameraMode(context);
            return;
        }


        // This return also skips every re-arm below, so the keep-alive chain ends when camera mode
        // is not running.
        if (!MainActivity_Service.isRunning) {
            CrashReporter.logWarn("GN_FB_KeepAlive_Rcvr", "onReceive(): No Camera Mode!");
            return;
        }

        // With no network the alarm is scheduled again whatever alarmSet says, unlike the later
        // branches, which depend on it.
        if(!DeviceUtils.isNetworkAvailable("GN_FB_KeepAlive_Rcvr", context)){
            CrashReporter.logWarn("GN_FB_KeepAlive_Rcvr", "onReceive(): No internet!");

            // 다시 Alarm을 켠다.
            KeepAliveAlarm.startAlarm(context);

            return;
        }

        // On an unstable network nothing runs, but the alarm is still re-armed when repeating.
        if(DeviceUtils.isFastConnection(context)) {
            CrashReporter.logInfo("GN_FB_KeepAlive_Rcvr", "onReceived(): Do KeepAlive");

            userId = FirebaseAuth.getInstance().getCurrentUser().getUid();

            // Doze 상태이면 잠시 wake lock을 잡는다.
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            boolean isWhiteListing = false;
            // isDeviceIdleMode exists from API 23. In Doze, a full wake lock with
            // ACQUIRE_CAUSES_WAKEUP is held for 10000 ms and released by its own timeout.
            if (Build.VERSION.SDK_INT >= 23) {
                isWhiteListing = pm.isDeviceIdleMode();
                if (isWhiteListing) {
                    CrashReporter.logInfo("GN_FB_KeepAlive_Rcvr", "wakeLock()");
                    AnalyticsLogger.logEvent("DOZE_MODE", "KEEP_ALIVE", userId);
                    PowerManager.WakeLock screenLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK |
                            PowerManager.ACQUIRE_CAUSES_WAKEUP, "SeeCiTV:keepIntSrv_wakelock");
                    screenLock.acquire(10000);
                }
            }

            // Restart is attempted only when the keep-screen-on setting (default true) and
            // shouldShowStandby are both true.
            if ( !( new SettingsStore(context).getBoolean("SET_KEEPSCREEN_ON_KEY", true) && DeviceUtils.shouldShowStandby(context))) {
                // 조건이 맞지 않으면 restart는 하지 않는다.
            } else {

                restartCameraMode(context);
            }

            // The watchdog is posted before the flag is set below. A broadcast arriving during an
            // update therefore neither replaces the running timer nor starts a second write.
            if (!isFBUpdating) scheduleDelayedCheck();


            // keep-alive 값을 1 증가시킨다.
            if (!isFBUpdating) {
                isFBUpdating = true;
                UserDatabase cameraDataRepo = new UserDatabase();
                cameraDataRepo.readKeepAliveCount(context, userId, new ValueEventListener() {
                    @Override
                    public void onCancelled(DatabaseError error) {
                        CrashReporter.logError("GN_FB_KeepAlive_Rcvr", error.toException());
                        clearHandler();
                        isFBUpdating = false;
                    }

                    @Override
                    public void onDataChange(DataSnapshot ds) {
                        // A missing node starts the counter at 1. Otherwise the stored value plus
                        // one is written, so 41 becomes 42. Both paths clear the watchdog and the
                        // flag on success or failure.
                        if ( !ds.exists() ){
                            ds.getRef().setValue(1).addOnSuccessListener(new OnSuccessListener<Void>() {
                                @Override
                                public void onSuccess(Void aVoid) {
                                    clearHandler();
                                    isFBUpdating = false;
                                }
                            }).addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(Exception e) {
                                    CrashReporter.logError("GN_FB_KeepAlive_Rcvr",e);
                                    clearHandler();
                                    isFBUpdating = false;
                                }
                            });
                        } else {
                            int idx = (int) ds.getValue(Integer.class)
                                    + 1;
                            ds.getRef().setValue(idx).addOnSuccessListener(new OnSuccessListener<Void>() {
                                @Override
                                public void onSuccess(Void aVoid) {
                                    clearHandler();
                                    isFBUpdating = false;
                                }
                            }).addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(Exception e) {
                                    CrashReporter.logError("GN_FB_KeepAlive_Rcvr",e);
                                    clearHandler();
                                    isFBUpdating = false;
                                }
                            });
                        }
                    }
                });
            }


            // 반복 설정이면 alarm 다시 등록
            if(KeepAliveAlarm.alarmSet) {
                CrashReporter.logInfo("GN_FB_KeepAlive_Rcvr", "onReceive(): Repeat!");
                KeepAliveAlarm.startAlarm(context);
            }
        } else if(KeepAliveAlarm.alarmSet) {
            KeepAliveAlarm.startAlarm(context);
        }

    }


    /**
     * Acts only when the standby activity is neither visible nor in picture-in-picture. It clears
     * all notifications and both message flags, starts standby, and then launches the countdown
     * recovery service that matches the Android version.
     */
    private void restartCameraMode(Context c){
        if( !CCTV_Standby_Full_Activity_new.isVisible() && !DeviceUtils.isInPictureInPictureMode(c)){
            CrashReporter.logInfo("GN_FB_KeepAlive_Rcvr", "onReceive(): Standby Act is not visible, restart camera mode.");
            NotificationManagerCompat.from(c).cancelAll();
            new AppPrefs(c).putBoolean("send_ReCCTVMode_msg", false);
            new AppPrefs(c).putBoolean("show_CCTVMode_Off_msg", false);

            CCTV_Standby_Full_Activity_new.start(c);   // restart stand-by
            if(DeviceUtils.isAndroidQOrAbove()) // above Q
                Recover_CameraMode_CountDown_Service_for_Q.Launcher.start(c);
            else // below Q
                Recover_CameraMode_CountDown_Service_below_Q.Launcher.start(c);

            AnalyticsLogger.logEvent("NO_SHOW_STDBY_ACTIVITY","USER_ID",userId);
        }
    }

    /**
     * clearHandler runs first, so at most one watchdog per instance is pending. The runnable logs
     * and resets the database but does not clear isFBUpdating itself.
     */
    private void scheduleDelayedCheck(){
        // 20초 안에 갱신이 끝나지 않으면 Firebase database를 리셋한다.
        clearHandler();
        if( handler == null ){
            handler = new Handler();
            handler.postDelayed( new Runnable() {
                @Override
                public void run() {
                    CrashReporter.logWarn("GN_FB_KeepAlive_Rcvr","Handler_Delay_Check(): PostDelayed is called. Reset FB database! isFBupdateing=" + isFBUpdating);
                    DeviceUtils.resetFirebaseDatabase("GN_FB_KeepAlive_Rcvr", userId);
                }
            }, 20000);
        }
    }
}
