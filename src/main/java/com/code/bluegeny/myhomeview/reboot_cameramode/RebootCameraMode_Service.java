/*
 * Foreground service, started after boot, that waits for a network connection, then launches the
 * camera-mode activity and asks RebootCameraModeSrvOffReceiver to stop it. onStartCommand posts
 * the notification, takes a timed wake lock and checks the network once. If the device is offline,
 * startCountdown chains timers, and each failure raises retryCount until it passes maxRetryCount.
 * Success and giving up both end through the close broadcast, whose receiver calls stopService and
 * so reaches onDestroy, which cancels the timer and releases the wake lock.
 */
package com.code.bluegeny.myhomeview.reboot_cameramode;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.os.PowerManager;

import com.code.bluegeny.myhomeview.R;
import com.code.bluegeny.myhomeview.activity.Restart_CameraMode_Activity;
import com.code.bluegeny.myhomeview.firebase.CrashReporter;
import com.code.bluegeny.myhomeview.firebase.DeviceUtils;
import com.code.bluegeny.myhomeview.notification.RebootCameraNotification;

public class RebootCameraMode_Service extends Service {

    // 네트워크가 연결되면 카메라 모드를 재시작하고, 아니면 타이머로 재시도한다.

    public static long maxRetryCount = 5;
    /**
     * Length of each retry wait. With maxRetryCount 5 and retryCount starting at 1, five timers
     * run (about 50 seconds) before the service gives up.
     */
    public static long countdownMillis = 10000;

    private int retryCount = 0;
    private CountDownTimer retryTimer;

    private static boolean running = false;

    private PowerManager.WakeLock wakeLock;

    public RebootCameraMode_Service() {}

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        running = true;
        CrashReporter.init(this);
        CrashReporter.logField("GN_RbCameraMode_Serv", "onStartCommand()");


        // Reset on every start, including a sticky restart, so each start gets the full set of
        // retries; the value is also passed to the notification.
        retryCount = 1;
        // Called at once because a service started with startForegroundService must enter the
        // foreground promptly or the system stops it.
        startForeground(2478, RebootCameraNotification.create(this,  getString(R.string.noti_reboot_cameramode_msg), true, true,retryCount));

        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK|PowerManager.ACQUIRE_CAUSES_WAKEUP, "seecitv:Reboot_CameraMode");
        // The lock releases itself after 10 seconds; onDestroy releases it only if it is still
        // held.
        wakeLock.acquire(10*1000L);
        if(DeviceUtils.isNetworkConnected(this))
        {
            Restart_CameraMode_Activity.Launcher.start(this);
            RebootCameraControl.sendCloseBroadcast(this);
        }
        else
            startCountdown();

        return START_STICKY;
    }

    private void startCountdown() {
        //카운트가 초과하면 서비스를 종료한다.
        if(retryCount > maxRetryCount) {
            RebootCameraControl.sendCloseBroadcast(this);
            return;
        }

        if (retryTimer == null) {
            retryTimer = new CountDownTimer(countdownMillis, 1000) {
                public void onTick(long millisUntilFinished) {
                }

                public void onFinish() {
                    if (DeviceUtils.isNetworkConnected(RebootCameraMode_Service.this)) {
                        Restart_CameraMode_Activity.Launcher.start(RebootCameraMode_Service.this);
                        RebootCameraControl.sendCloseBroadcast(RebootCameraMode_Service.this);
                    }
                    else {
                        retryCount++; //에러카운트 기입
                        // Clearing the field makes the next startCountdown build a fresh timer
                        // rather than reuse this finished one.
                        retryTimer = null; //재호출하기위해 이번 타이머 초기화
                        startCountdown();
                    }
                }
            };
        }
        // Cancelling first makes a timer that is already running restart from its full duration.
        retryTimer.cancel();
        retryTimer.start();

    }


    @Override
    public void onDestroy() {
        running = false;
        if (retryTimer != null) {
            retryTimer.cancel();
            retryTimer=null;
        }

        if(wakeLock != null && wakeLock.isHeld() == true)
        {
            wakeLock.release();
            wakeLock = null;
        }

        stopForeground(true);
        stopSelf();
        super.onDestroy();
    }


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    //== 외부에서 호출용
    public static class RebootCameraControl
    {
        public static void startService(Context context) {
            Intent intent = new Intent(context, RebootCameraMode_Service.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
        }

        public static void sendCloseBroadcast(Context context)
        {
            // An explicit component intent, so only RebootCameraModeSrvOffReceiver receives it.
            Intent serv = new Intent(context, RebootCameraModeSrvOffReceiver.class);
            serv.setAction("CLOSE_REBOOTCAMERAMODE_SRV");
            context.sendBroadcast(serv);
        }


    }

}
