/*
 * Runs a single quick camera connection as a foreground service. The start command reads the
 * request, target uid, device name and share flag from the intent extras, shows a notification and
 * registers a local stop receiver. It then takes a wake lock and a Wi‑Fi lock and starts
 * RtcTransportManager toward the sender. The service stops when the transport reports it was
 * destroyed or a local "STOP_QUICK_CAMERAMODE" broadcast arrives. onDestroy releases the Wi‑Fi
 * lock, destroys the transport if it is still running and unregisters the receiver.
 */
package com.code.bluegeny.myhomeview.mainactivity_service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.code.bluegeny.myhomeview.activity.RtcTransportManager;
import com.code.bluegeny.myhomeview.firebase.CrashReporter;
import com.code.bluegeny.myhomeview.firebase.DeviceUtils;
import com.code.bluegeny.myhomeview.gcm.GcmSendTask;
import com.code.bluegeny.myhomeview.notification.QuickCameraNotifier;

public class QuickConnect_Service extends Service {
    public static boolean isRunning = false;
    private WifiManager.WifiLock wifiLock = null;
    private PowerManager.WakeLock wakeLock;

    private BroadcastReceiver stopReceiver;

    @Override
    public void onCreate() {
        super.onCreate();
        // Created once per instance, so registerStopReceiver and unregisterStopReceiver always
        // work on the same receiver object.
        stopReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String command = intent.getAction();
                if (command.equals("STOP_QUICK_CAMERAMODE")) {
                    CrashReporter.logField(
                            "GN_QuickConn_Service",
                            "BroadcastReceiver(): STOP_QUICK_CAMERAMODE"
                    );
                    // The transport is destroyed before stopSelf, so onDestroy then finds it no
                    // longer running.
                    RtcTransportManager.getInstance().destroy(QuickConnect_Service.this);
                    stopSelf();
                }
            }
        };
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        isRunning = true;
        // The intent and its extras are used without null checks. START_NOT_STICKY means the
        // system will not restart the service with a null intent.
        Bundle bundle = intent.getExtras();
        String fcRequest = bundle.getString(GcmSendTask.PayloadKeys.messageKey);
        String uid = bundle.getString(GcmSendTask.PayloadKeys.uidKey);
        String deviceName = bundle.getString(GcmSendTask.PayloadKeys.deviceNameKey);
        String isShareString = bundle.getString(GcmSendTask.PayloadKeys.isShareKey, "false");
        // parseBoolean is true only for "true" in any letter case; a missing extra gives the
        // "false" default.
        boolean isShare = Boolean.parseBoolean(isShareString);
        // The message extra must have the form "request,senderId". For example, "X,abc" gives
        // request "X" and sender "abc"; a value without a comma makes index 1 throw.
        String[] newStrings = fcRequest.split(",");
        String request = newStrings[0];
        String senderId = newStrings[1];
        // Starting Notification
        QuickCameraNotifier quickCameraNotification = new QuickCameraNotifier(this);
        startForeground(1212, quickCameraNotification.buildQuickCameraNotification(deviceName, false));
        // Start Receiver
        unregisterStopReceiver();
        // Unregistering first means repeated start commands leave exactly one registration of the
        // stop receiver.
        registerStopReceiver();
        //Get Wakelock
        DeviceUtils.acquireWakeLock(this);
        //Get Wifi Lock
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Created only when this instance holds no Wi‑Fi lock yet; later start commands reuse it.
        if (wifiLock == null) {
            try {
                wifiLock = (wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "GN_QuickConn_Service"));
                if (wifiLock == null) {
                    wifiLock = (wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "GN_QuickConn_Service"));
                }
                wifiLock.setReferenceCounted(false);
                if (!wifiLock.isHeld()) {
                    wifiLock.acquire();
                }
            } catch (Exception e) {
                CrashReporter.recordException(e);
            }
        }
        // When the transport reports it was destroyed, the service stops itself.
        RtcTransportManager.setDestroyListener(new RtcTransportManager.DestroyCallback() {
            @Override
            public void onDestroyed() {
                stopSelf();
            }
        });
        RtcTransportManager.getInstance().start(this, uid, isShare, senderId);
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        isRunning = false;
        try {
            if (wakeLock != null) {
                if (wakeLock.isHeld()) wakeLock.release();
            }
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
                wifiLock = null;
            }
        } catch (Exception e) {
            CrashReporter.recordException(e);
        }
        // Destroys the transport only if it is still running, for example when the system stops
        // the service directly.
        if (RtcTransportManager.isRunning()) {
            RtcTransportManager.getInstance().destroy(this);
        }
        unregisterStopReceiver();
        stopForeground(true);
    }

    public void registerStopReceiver() {
        IntentFilter stopPingIntentFilter = new IntentFilter();
        stopPingIntentFilter.addAction("STOP_QUICK_CAMERAMODE");
        LocalBroadcastManager.getInstance(this).registerReceiver(stopReceiver, stopPingIntentFilter);
    }

    public void unregisterStopReceiver() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(stopReceiver);
    }

}
