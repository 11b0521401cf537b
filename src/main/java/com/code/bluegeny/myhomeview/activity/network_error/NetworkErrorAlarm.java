/*
 * Schedules a one-shot wake-up alarm that broadcasts to Network_Error_AlarmReceiver 30 seconds
 * after each start call. start cancels any alarm it armed before, and schedule then arms a new one
 * with the same PendingIntent and sets scheduled, so this class keeps at most one alarm pending.
 * The receiver calls start again while scheduled is true, which makes a repeating retry that lasts
 * until the dialog's onDestroy clears scheduled.
 */
package com.code.bluegeny.myhomeview.activity.network_error;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.code.bluegeny.myhomeview.firebase.CrashReporter;

public class NetworkErrorAlarm {
    private static AlarmManager alarmManager;
    private static long delayMillis = 30000; //30sec
    public static boolean scheduled = false;


    public static void start(Context context) {
        CrashReporter.logField("GN_NED_Alarm_Mgr", "Start()");

        // The intent and request code match those in schedule, so getBroadcast yields an equal
        // PendingIntent and cancel removes the alarm that is already pending.
        if(alarmManager != null) {
            Intent intent = new Intent(context, Network_Error_AlarmReceiver.class);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 2217, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            alarmManager.cancel(pendingIntent);
            alarmManager=null;
            scheduled = false;
        }

        schedule(context, delayMillis);
    }

    private static void schedule(Context context, long delay) {
        Intent intent = new Intent(context, Network_Error_AlarmReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 2217, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        scheduled = true;
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // Picks the most precise call for each API level: from 23 the alarm also fires in Doze,
        // and from 19 plain set may be batched, so setExact is used there.
        if (Build.VERSION.SDK_INT >= 23) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delay, pendingIntent);

        } else if (Build.VERSION.SDK_INT >= 19) {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delay, pendingIntent);

        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delay, pendingIntent);
        }
    }
}
