/*
 * Fires when the one-shot ICE-server alarm goes off. It re-arms the next alarm, then starts
 * Firebase_IceServer_IntentService to refresh ICE servers, unless the device is offline or a
 * connection is being set up.
 */
package com.code.bluegeny.myhomeview.firebase.keep_connect_manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.code.bluegeny.myhomeview.activity.CCTV_Connect_Dialog_Activity;
import com.code.bluegeny.myhomeview.activity.RtcTransportManager;
import com.code.bluegeny.myhomeview.firebase.CrashReporter;
import com.code.bluegeny.myhomeview.firebase.DeviceUtils;

public class Firebase_IceServer_AlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Re-arming comes before the early returns, so the 23-hour chain keeps going even when
        // this run is skipped; once stopAlarm has cleared alarmSet, the chain ends here.
        if( IceServerAlarm.alarmSet) {
            IceServerAlarm.startAlarm(context);
        }
        if( !DeviceUtils.isNetworkConnected(context)) {
            CrashReporter.logField("GN_EzRTC_IceServ_AlmRec", "onReceived(): no internet");
            return;
        }

        if( CCTV_Connect_Dialog_Activity.isRunning() || RtcTransportManager.isRunning() ) {
            CrashReporter.logField("GN_EzRTC_IceServ_AlmRec", "onReceived(): Now Connecting, Do Nothing");
            return;
        }
        startIntentService(context);
    }

    private void startIntentService(Context context)
    {
        context.startService(new Intent(context, Firebase_IceServer_IntentService.class));
    }
}
