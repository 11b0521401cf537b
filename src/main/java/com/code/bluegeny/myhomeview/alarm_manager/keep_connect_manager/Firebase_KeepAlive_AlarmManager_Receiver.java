/*
 * Handles a repeating keep-alive alarm. If the FirebaseAuth call chain gives a null, it turns
 * camera mode off; offline it schedules a retry. When online and connected it may restart camera
 * mode and starts one asynchronous keep-alive write through DatabaseHelper.updateKeepAlive,
 * writing 1 or an incremented count. When a write starts, a 20-second Handler timer is armed
 * first; if no callback cancels it, the timer resets the database for userId. The static
 * isFbUpdating flag ties the write to its callbacks, while handler and userId belong to each
 * receiver instance.
 */
package com.code.bluegeny.myhomeview.alarm_manager.keep_connect_manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;

import androidx.core.app.m_2;

import com.code.bluegeny.myhomeview.activity_new_cctv.standby_activity_new.CCTV_Standby_Full_Activity_new;
import com.code.bluegeny.myhomeview.broadcast_receiver.CCTVModeOffReceiver;
import com.code.bluegeny.myhomeview.mainactivity_service.MainActivity_Service;
import com.code.bluegeny.myhomeview.reboot_upgrade_cameramode.Recover_CameraMode_CountDown_Service_below_Q;
import com.code.bluegeny.myhomeview.reboot_upgrade_cameramode.Recover_CameraMode_CountDown_Service_for_Q;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.FirebaseAuth;

import dbcallback.DatabaseCallback;
import dbcallback.DatabaseError;

import util.AccountStore;
import util.AppLog;
import util.AppUtils;
import util.Analytics;
import util.ConfigLoader;
import util.ConnectionChecker;
import util.CrashReporter;

import db.DatabaseHelper;

import alarm.RetryHelper;

/*
********
* 1.AlarmManager가 일정 시간 간격으로 아래 를 수행
*   DB에 KeepAlive 값 업데이트
* KeepAlive
*
* 2. 위 과정에서 응답이 없을 경우 20초 후 FbDatabase를 reset한다.
* 3. 위 과정에서 응답이 있을 경우 handler 값을 제거 한다.
 ********
 */
public class Firebase_KeepAlive_AlarmManager_Receiver extends BroadcastReceiver {

    private static final String TAG = "GN_FB_KeepAlive_Rcvr";

    /**
     * Shared by all instances. It is set just before a write starts and cleared by each of that
     * write's end callbacks. While it is true, a new broadcast neither arms a timer nor starts a
     * write.
     */
    private static boolean isFbUpdating = false;
    /**
     * Holds the pending 20-second reset; it is null when no check is armed on this instance.
     */
    private Handler handler;
    /**
     * Set in onReceive before the keep-alive work. Both the delayed reset runnable and the
     * analytics event read it later.
     */
    private String userId;

    public Firebase_KeepAlive_AlarmManager_Receiver() {
    }

    /**
     * Clears the shared in-flight flag from outside without cancelling any instance's timer.
     */
    public static void resetFbUpdatingFlag() {
        isFbUpdating = false;
    }

    /**
     * Removing with a null token drops every pending runnable on this handler. Nulling it
     * afterwards makes scheduleDelayedCheck build a new one.
     */
    private void cancelDelayedCheck() {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
    }

    /**
     * Does nothing while the standby activity is in the foreground or the device is locked.
     * Otherwise it clears two stored message flags and saves the default standby mode. It then
     * starts the Q-or-above or below-Q countdown service, which brings camera mode back, and logs
     * an analytics event with userId.
     */
    private void restartCameraModeIfStandbyHidden(Context context) {
        if (CCTV_Standby_Full_Activity_new.isForeground() ||
                AppUtils.isDeviceLocked(context)) {
            // Standby 화면이 보이는 중이면 아무것도 하지 않음
        }
        else {
            AppLog.info(TAG, "onReceive(): Standby Act is not visible, restart camera mode.");

            m_2.f(context).d();
            new AccountStore(context).setBoolean("send_ReCCTVMode_msg", false);
            new AccountStore(context).setBoolean("show_CCTVMode_Off_msg", false);

            CCTV_Standby_Full_Activity_new.saveDefaultStandbyMode(context);

            if (AppUtils.isQOrAbove()) {
                Recover_CameraMode_CountDown_Service_for_Q.starter.start(context);
            } else {
                Recover_CameraMode_CountDown_Service_below_Q.starter.start(context);
            }
            Analytics.logEvent("NO_SHOW_STDBY_ACTIVITY", "USER_ID", userId);
        }
    }

    /**
     * Cancels any earlier timer first, so each instance has at most one pending reset. The
     * runnable fires after 20000 ms unless one of the write callbacks cancels it.
     */
    private void scheduleDelayedCheck() {
        cancelDelayedCheck();
        if (handler == null) {
            handler = new Handler();
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    AppLog.warn(TAG, "Handler_Delay_Check(): PostDelayed is called. Reset FB database! isFBupdateing=" + isFbUpdating);
                    AppUtils.resetFbDatabase(TAG, userId);
                }
            };
            handler.postDelayed(runnable, 20000);
        }
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        AppLog.info(TAG, "onReceived()");
        // Despite its name, this flag only records that the FirebaseAuth call chain below returned
        // non-null at every step.
        boolean isPossibleRebootWifi = false;

        // Each call is null-checked before the next one runs, so a missing link leads to the
        // turn-off branch instead of throwing.
        if (FirebaseAuth.getInstance() != null &&
                FirebaseAuth.getInstance().e() != null &&
                FirebaseAuth.getInstance().e().N1() != null) {

            isPossibleRebootWifi = true;
        }

        if (!isPossibleRebootWifi) {
            // ERROR CASE!
            AppLog.warn(TAG, "onReceive(): Not Auth!");

            // Camera mode is switched off, and no retry is scheduled from this branch.
            CCTVModeOffReceiver.helper.turnOff(context);
        }
        else if (!MainActivity_Service.cameraMode) {
            AppLog.warn(TAG, "onReceive(): No Camera Mode!");
        }
        else if (!AppUtils.isNetworkAvailable(context)) {
            AppLog.warn(TAG, "onReceive(): No internet!");
            // Offline runs always reschedule. A connected run reschedules only while
            // RetryHelper.retrying is set.
            RetryHelper.schedule(context);

        }
        else {
            ConnectionChecker connectionChecker = new ConnectionChecker();

            // When the checker reports no connection, nothing runs, but the retry is still
            // scheduled while RetryHelper is retrying.
            if (connectionChecker.isConnected()) {
                AppLog.info(TAG, "onReceived(): Do KeepAlive");
                // Read again from the same chain that was null-checked at the top of onReceive.
                userId = FirebaseAuth.getInstance().e().N1();

                PowerManager powerManager =
                        (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                // isDeviceIdleMode needs API level 23. In idle mode, a full wake lock with
                // ACQUIRE_CAUSES_WAKEUP wakes the device and is released by its 10000 ms timeout.
                if (Build.VERSION.SDK_INT >= 23) {
                    if (powerManager.isDeviceIdleMode()) {
                        AppLog.info(TAG, "wakeLock()");
                        Analytics.logEvent("DOZE_MODE", "KEEP_ALIVE", userId);

                        PowerManager.WakeLock wl = powerManager.newWakeLock(
                                        PowerManager.FULL_WAKE_LOCK |
                                        PowerManager.ACQUIRE_CAUSES_WAKEUP,
                                "SeeCiTV:keepIntSrv_wakelock");
                        wl.acquire(10000);
                    }
                }


                // The keep-screen-on setting defaults to true when unset. The standby check runs
                // only if that setting is on and the screen is interactive.
                boolean isKeepScreenOn = new ConfigLoader(context) .getBoolean("SET_KEEPSCREEN_ON_KEY", true);
                boolean isInteractive = AppUtils.isScreenInteractive(context);
                if (isKeepScreenOn && isInteractive) {
                    restartCameraModeIfStandbyHidden(context);
                }
                else {
                    // Sleep Mode or Keep Screen Mode is false!
                }

                // Not armed while a write is already in flight: only the receiver that started
                // the write can cancel its own timer.
                if (!isFbUpdating) scheduleDelayedCheck();

                // The flag is set before the asynchronous call. A broadcast that arrives before
                // any callback therefore finds it true and starts nothing.
                if (!isFbUpdating) {
                    isFbUpdating = true;

                    // The read error, and the success or failure of either write branch below,
                    // each cancel this instance's timer and clear the flag. If none of them runs
                    // within 20 s, the timer resets the database.
                    new DatabaseHelper().updateKeepAlive(context, userId, new DatabaseCallback() {
                        @Override
                        public void onError(DatabaseError error) {
                            CrashReporter.logError(TAG, error.getMessage());

                            cancelDelayedCheck();
                            isFbUpdating = false;
                        }

                        @Override
                        public void onData(com.google.firebase.database.a_2 dataSnapshot) {
                            if (!dataSnapshot.c()) {
                                dataSnapshot.g().y(1)
                                        .addOnSuccessListener(new OnSuccessListener<Void>() {
                                    @Override
                                    public void onSuccess(Void aVoid) {
                                        // Cancel delayed reset of FB database.
                                        cancelDelayedCheck();
                                        isFbUpdating = false;
                                    }
                                }).addOnFailureListener(new OnFailureListener() {
                                    @Override
                                    public void onFailure(Exception e) {
                                        CrashReporter.logError(TAG, e);

                                        cancelDelayedCheck();
                                        isFbUpdating = false;
                                    }
                                });
                            }
                            else {
                                // The count is raised by one before being passed on; for example,
                                // 41 becomes 42.
                                Integer keepAliveData = dataSnapshot.i(Integer.class);
                                keepAliveData++;
                                dataSnapshot.g().y(keepAliveData)
                                        .addOnSuccessListener(new OnSuccessListener<Void>() {
                                    @Override
                                    public void onSuccess(Void aVoid) {
                                        // Cancel delayed reset of FB database.
                                        cancelDelayedCheck();
                                        isFbUpdating = false;
                                    }
                                }).addOnFailureListener(new OnFailureListener() {
                                    @Override
                                    public void onFailure(Exception e) {
                                        CrashReporter.logError(TAG, e);

                                        cancelDelayedCheck();
                                        isFbUpdating = false;
                                    }
                                });
                            }
                        }
                    });
                }

                // Whether or not a write was started on this run, a connected run re-arms the
                // retry only while RetryHelper is retrying.
                if (RetryHelper.retrying) {
                    AppLog.info(TAG, "onReceive(): Repeat!");
                    RetryHelper.schedule(context);
                }

            }
            else if (RetryHelper.retrying) {
                RetryHelper.schedule(context);
            }

        }
    }
}
