/*
 * Fires when the 50-minute keep-alive alarm goes off. It re-arms the next alarm, then starts
 * Firebase_Keep_IntentService, unless the device is offline or a connection dialog or RTC
 * transport is running.
 */
package com.code.bluegeny.myhomeview.firebase.keep_connect_manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.code.bluegeny.myhomeview.activity.CCTV_Connect_Dialog_Activity;
import com.code.bluegeny.myhomeview.activity.RtcTransportManager;
import com.code.bluegeny.myhomeview.firebase.CrashReporter;
import com.code.bluegeny.myhomeview.firebase.DeviceUtils;

public class Firebase_Keep_AlarmManager_Receiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        CrashReporter.logField("GN_FB_AlarmRcvr", "onReceived()");
        // Re-arming first keeps the chain alive even when the checks below skip this run; after
        // KeepAliveAlarm.stopAlarm, alarmSet is false and the chain ends.
        if( KeepAliveAlarm.alarmSet) {
            KeepAliveAlarm.startAlarm(context);
        }
        if( !DeviceUtils.isNetworkConnected(context)) {
            CrashReporter.logField("GN_FB_AlarmRcvr", "onReceived(): no internet");
            return;
        }

        if( CCTV_Connect_Dialog_Activity.isRunning() || RtcTransportManager.isRunning() ) {
            CrashReporter.logField("GN_FB_AlarmRcvr", "onReceived(): Now Connecting, Do Nothing");
            return;
        }
        startIntentService(context);
    }

    private void startIntentService(Context context)
    {
        context.startService(new Intent(context, Firebase_Keep_IntentService.class));
    }
}
