/*
 * Schedules and cancels the one-shot alarm that wakes Firebase_Keep_AlarmManager_Receiver every 50
 * minutes. The receiver calls startAlarm again while alarmSet is true, so successive single alarms
 * act as a repeating one. stopAlarm clears the flag and cancels whatever alarm is pending.
 */
package com.code.bluegeny.myhomeview.firebase.keep_connect_manager;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.code.bluegeny.myhomeview.firebase.CrashReporter;

public class KeepAliveAlarm {
    private static AlarmManager alarmManager;
    /**
     * 1000 × 60 × 50 = 3,000,000 ms, that is 50 minutes counted from the moment startAlarm runs.
     */
    private static long intervalMillis = 1000 * 60 * 50;
    public static boolean alarmSet = false;

    public static void startAlarm(Context context)
    {
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 6011, new Intent(context, Firebase_Keep_AlarmManager_Receiver.class), PendingIntent.FLAG_UPDATE_CURRENT);
        // Cancelling through the matching PendingIntent drops the alarm still pending, so a call
        // made while an alarm is pending moves it instead of adding another.
        if( alarmManager != null ) {
            alarmManager.cancel(pendingIntent);
            alarmManager = null;
        }

        CrashReporter.logField("GN_FB_AlarmMgr", "Start() interval_time = " + intervalMillis);
        // alarmSet is a static flag, so it is false again whenever the process starts anew, and
        // the receiver then stops re-arming.
        alarmSet = true;
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + intervalMillis, pendingIntent);
        }
        else if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ) {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + intervalMillis, pendingIntent);
        }
        else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + intervalMillis, pendingIntent);
        }
    }

    public static void stopAlarm(Context context)
    {
        CrashReporter.logField("GN_FB_AlarmMgr", "Stop()");
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 6011, new Intent(context, Firebase_Keep_AlarmManager_Receiver.class), PendingIntent.FLAG_UPDATE_CURRENT);
        alarmSet = false;
        // Any pending alarm is cancelled, including one scheduled before a process restart.
        // pendingIntent.cancel also invalidates the PendingIntent itself.
        if( alarmManager == null ){
            alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        }
        if( alarmManager != null ){
            alarmManager.cancel(pendingIntent);
            pendingIntent.cancel();
            alarmManager = null;
        }
    }

}
