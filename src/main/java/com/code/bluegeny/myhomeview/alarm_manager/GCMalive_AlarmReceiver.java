/*
 * Handles each alarm tick. It first arms the next tick if scheduling is still enabled, then sends
 * two heartbeat broadcasts unless a connection dialog or the RTC transport is running.
 */
package com.code.bluegeny.myhomeview.alarm_manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.code.bluegeny.myhomeview.activity.CCTV_Connect_Dialog_Activity;
import com.code.bluegeny.myhomeview.activity.RtcTransportManager;
import com.code.bluegeny.myhomeview.firebase.CrashReporter;

public class GCMalive_AlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        CrashReporter.logField("GN_GCMalive_AlarmRec", "onReceive()");

        // Re-arming comes before the busy check, so the chain of alarms goes on even on ticks that
        // skip the heartbeat; only stop() clearing enabled ends it.
        if(AlarmScheduler.enabled)
            AlarmScheduler.reschedule(context);

        CrashReporter.logField("GN_GCMalive_AlarmRec", "onReceive(): send");

        // While a connection is being set up, this tick sends nothing.
        if(CCTV_Connect_Dialog_Activity.isRunning() || RtcTransportManager.isRunning()) {
            CrashReporter.logField("GN_GCMalive_AlarmRec", "onReceived(): Now Connecting, Do Nothing");
            return;
        }

        Intent i = new Intent("com.google.android.intent.action.GTALK_HEARTBEAT");
        context.sendBroadcast(i);

        Intent j = new Intent("com.google.android.intent.action.MCS_HEARTBEAT");
        context.sendBroadcast(j);
    }
}
