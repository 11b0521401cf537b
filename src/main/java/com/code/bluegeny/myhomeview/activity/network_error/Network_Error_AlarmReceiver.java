/*
 * Handles each 30-second alarm. It first re-arms the alarm while NetworkErrorAlarm.scheduled is
 * true. Then, only if the dialog is showing and the camera id is "WIFI", it cycles Wi-Fi and asks
 * it to reconnect, the same sequence the dialog runs on its own timer.
 */
package com.code.bluegeny.myhomeview.activity.network_error;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;

import com.code.bluegeny.myhomeview.firebase.CrashReporter;
import com.code.bluegeny.myhomeview.mainactivity_service.MainActivity_Service;

public class Network_Error_AlarmReceiver extends BroadcastReceiver {

    private static final String logTag = "GN_NED_Alarm_Rec";
    public Network_Error_AlarmReceiver() {

    }

    @Override
    public void onReceive(Context context, Intent intent) {
        CrashReporter.logField(logTag, "onReceive()");
        // Re-arming before the work keeps the retry going even if the rest of the method throws.
        if(NetworkErrorAlarm.scheduled)
            NetworkErrorAlarm.start(context);

        try {
            if (Network_Error_Dialog.isDialogVisible() && MainActivity_Service.cameraId.equals("WIFI")) {
                WifiManager wifiMgr = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

                if (wifiMgr.isWifiEnabled()) {

                    // A SecurityException from toggling is recorded, so the disconnect, scan and
                    // reconnect calls below still run.
                    try {
                        wifiMgr.setWifiEnabled(false);
                        wifiMgr.setWifiEnabled(true);
                    } catch (SecurityException exc) {
                        CrashReporter.recordException(exc);
                    }
                    wifiMgr.disconnect();
                    wifiMgr.startScan();
                    wifiMgr.reassociate();
                    wifiMgr.reconnect();

                }
            } else {
                CrashReporter.logField(logTag, "Do nothing!");
            }
        }
        catch (Exception e) {
            CrashReporter.recordException(e);
        }
    }
}
