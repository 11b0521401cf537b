/*
 * Foreground service that repeatedly turns Wi-Fi off and on again to force a reconnect.
 * onStartCommand posts the notification and may take a full wake lock. Unless reconnect is
 * disabled, it also registers a network receiver and starts a countdown whose every tick calls
 * reconnectWifi and whose end calls finishService. onDestroy undoes all of this. ServiceLauncher
 * starts the service or asks NetworkErrorOffReceiver to stop it, and the static flag shows whether
 * an instance is live.
 */
package com.code.bluegeny.myhomeview.networkerror_service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.os.PowerManager;

import com.code.bluegeny.myhomeview.activity_new_cctv.standby_activity_new.CCTV_Standby_Full_Activity_new;

import com.code.bluegeny.myhomeview.R;

import com.code.bluegeny.myhomeview.firebase.CrashReporter;
import com.code.bluegeny.myhomeview.firebase.DeviceUtils;
import com.code.bluegeny.myhomeview.firebase.SettingsStore;

import android.content.BroadcastReceiver;
import com.code.bluegeny.myhomeview.notification.RebootCameraNotification;
import com.code.bluegeny.myhomeview.activity.network_error.NetworkErrorReceivers;

public class NetworkError_Service extends Service {
    /**
     * Static and shared across the process: it is set when a start command arrives and cleared
     * only in onDestroy.
     */
    private static boolean running = false;

    private NetworkErrorReceivers receiverRegistrar;
    private CountDownTimer countDownTimer;

    private PowerManager.WakeLock wakeLock;
    private final BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                NetworkInfo networkInfo = intent.getParcelableExtra(
                        WifiManager.EXTRA_NETWORK_INFO);
                networkInfo.isConnected();
            } else {
                intent.getAction().equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
            }
        }// end of onReceive
    };

    /**
     * Static helpers that let callers start or stop the service without holding an instance.
     */
    public static abstract class ServiceLauncher {
        public static void sendCloseBroadcast(Context context) {
            // Targets NetworkErrorOffReceiver explicitly and carries the exact action string that
            // receiver compares.
            Intent intent = new Intent(context, NetworkErrorOffReceiver.class);
            intent.setAction("CLOSE_NETWORKERROR_SRV");
            context.sendBroadcast(intent);
        }


        public static void startServiceCompat(Context context) {
            Intent intent = new Intent(context, NetworkError_Service.class);
            // setFlags replaces rather than adds, so the first branch keeps only NEW_TASK. Both
            // foreground-start branches rely on onStartCommand calling startForeground promptly.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            if (DeviceUtils.requiresNewTaskFlag()) {
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startForegroundService(intent);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
        }
    }
    private static final int NETWORK_ERROR_SERVICE_NOTI_ID = 5484;

    private void finishService() {
        CrashReporter.log("GN_networkerror_svr", "finish_service()");
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        stopForeground(true);
        stopSelf();
    }

    public static boolean isRunning() {
        return running;
    }

    /**
     * Cancelling any earlier timer first keeps a repeated start command from running two timers
     * that toggle Wi-Fi in parallel.
     */
    private void startCountDown() {
        CrashReporter.log("GN_networkerror_svr", "start_count_down()");
        if (countDownTimer != null) {
            CrashReporter.log("GN_networkerror_svr", "start_count_down(): cancel countdown");
            countDownTimer.cancel();
            countDownTimer=null;
        }

            if(countDownTimer == null) {
                // Six hours in one-minute steps: 21,600,000 / 60,000 gives 360 ticks, the first
                // reporting about 21600 seconds left, and each tick toggles Wi-Fi once.
                countDownTimer = new CountDownTimer(21600000, 60000) {
                            @Override
                            public void onTick(long millisUntilFinished) {
                                String reCnt=" " + millisUntilFinished / 1000;
                                reconnectWifi(reCnt);
                            }
                            @Override
                            public void onFinish() {
                                CrashReporter.log("GN_networkerror_svr", "Finish CountDown");
                                finishService();
                            }
                        };

                countDownTimer.start();
            }
    }

    /**
     * Turns Wi-Fi off and straight back on; the counter only appears in the log. The inner handler
     * logs a SecurityException and the outer one any other exception, so a failed toggle never
     * stops the timer.
     */
    private void reconnectWifi(String counter) {
        try {
        CrashReporter.log("GN_networkerror_svr", "wifi_reconnect()" + ": " + counter);
            try {
                WifiManager wifi = (WifiManager) this.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                CrashReporter.log("GN_networkerror_svr", "wifi enable = false");
                wifi.setWifiEnabled(false);
                CrashReporter.log("GN_networkerror_svr", "wifi enable = true");
                wifi.setWifiEnabled(true);
            } catch (SecurityException e) {
                CrashReporter.log("GN_networkerror_svr", e);
            }
        } catch (Exception e) {
            CrashReporter.log("GN_networkerror_svr", e);
        }
    }

    @Override
    public void onDestroy() {
        CrashReporter.log("GN_networkerror_svr", "onDestroy()");
        running = false;
        if (receiverRegistrar != null) {
            receiverRegistrar.unregister(this, networkReceiver);
            receiverRegistrar = null;
        }
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }

        if (wakeLock != null && wakeLock.isHeld()) {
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

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Marked running first, and CrashReporter is initialised before the first log call.
        running = true;
        CrashReporter.init(this);
        CrashReporter.log("GN_networkerror_svr", "onStartCommand()");

        // Foreground status comes first, because a service started with startForegroundService
        // must enter it soon after starting.
        startForeground(
                NETWORK_ERROR_SERVICE_NOTI_ID,
                RebootCameraNotification.create(
                        this,
                        getString(R.string.notiwarn_wifi_title),
                        true,
                        true));

        // Defaults to true when the setting was never saved.
        boolean isKeepScreenOn = new SettingsStore(this).getBoolean("SET_KEEPSCREEN_ON_KEY", true);
        boolean isFullStandby = CCTV_Standby_Full_Activity_new.isAlive();


        // take a full wake lock unless the full standby screen already keeps the screen on
        if(!isKeepScreenOn || !isFullStandby || !DeviceUtils.isScreenOn(this)) {
            // The lock is created only once per instance, so repeated start commands do not stack
            // acquisitions; it is held with no timeout until onDestroy.
            if (wakeLock == null) {
                PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP,
                        "SeeCiTV:network_error");
                if (wakeLock != null) {
                    if (!wakeLock.isHeld()) {
                        CrashReporter.log("GN_networkerror_svr", "onStartCommand(): Start Full_WAKE_LOCK");
                        wakeLock.acquire();
                    }
                }
            }
        }


        // When reconnect is disabled, the service keeps only its notification and any wake lock
        // until it is stopped.
        if (!DeviceUtils.isWifiReconnectDisabled()) {
            CrashReporter.log("GN_networkerror_svr", "onStartCommand(): Register Network Error Broadcast");
            if (receiverRegistrar == null) {
                receiverRegistrar = new NetworkErrorReceivers(this);
            }
            receiverRegistrar.register(this, networkReceiver);
            startCountDown();
        }

        // START_STICKY asks the system to recreate the service after it is killed, and
        // onStartCommand then rebuilds the receiver, wake lock and timer.
        return START_STICKY;
    }
}
