/*
 * Keeps a self-renewing wake-up alarm that fires GCMalive_AlarmReceiver about every ten minutes.
 * It never uses a repeating alarm: scheduleAlarm arms one exact alarm, and the receiver calls
 * reschedule on each tick to cancel and arm the next. The static AlarmManager reference and the
 * enabled flag are shared with the receiver, which re-arms only while enabled is true. All three
 * PendingIntents use the same request code and target, so they match, and cancel removes whatever
 * alarm is armed.
 */
package com.code.bluegeny.myhomeview.alarm_manager;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.code.bluegeny.myhomeview.firebase.CrashReporter;

public class AlarmScheduler {
    private static AlarmManager alarmManager;
    /**
     * 10 * 60 * 1000 = 600000 ms, so each alarm is set ten minutes after the moment it is armed.
     */
    private static long intervalMillis = 10 * 60 * 1000;
    /**
     * Read by GCMalive_AlarmReceiver to decide whether to arm the next tick; scheduleAlarm sets it
     * and stop clears it.
     */
    public static boolean enabled = false;

    public static void reschedule(Context context) {
        if(alarmManager != null){
            // Built like the one in scheduleAlarm, so it matches the armed alarm and the cancel
            // below removes it before a new one is set.
            PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 4017, new Intent(context, GCMalive_AlarmReceiver.class),PendingIntent.FLAG_UPDATE_CURRENT);
            alarmManager.cancel(alarmIntent);
            alarmManager = null;
            enabled = false;
        }

        scheduleAlarm(context, intervalMillis);
    }

    /**
     * The delay is added to the current wall-clock time because RTC_WAKEUP takes an absolute time
     * and wakes the device when it is reached.
     */
    private static void scheduleAlarm(Context context, long delay) {
        PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 4017, new Intent(context, GCMalive_AlarmReceiver.class),PendingIntent.FLAG_UPDATE_CURRENT);
        enabled = true;
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // On API 23 and up setExactAndAllowWhileIdle lets the alarm fire during Doze, on API 19 to
        // 22 setExact keeps it exact, and older versions use set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Api 23
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delay, alarmIntent);
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // Api 19
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delay, alarmIntent);
            } else {
                alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delay, alarmIntent);
            }
        }

    }

    /**
     * Clears enabled even when no alarm is known, so a receiver already running will not re-arm.
     * Also cancels an alarm set before a process restart.
     */
    public static void stop(Context context){
        CrashReporter.logField("GN_GCMalive_Alarm", "Stop()");

        PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 4017, new Intent(context, GCMalive_AlarmReceiver.class),PendingIntent.FLAG_UPDATE_CURRENT);
        enabled = false;

        if(alarmManager == null) alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if(alarmManager != null) {
            alarmManager.cancel(alarmIntent);
            // Cancelling the PendingIntent itself, not only the alarm, makes a later getBroadcast
            // create a new one.
            alarmIntent.cancel();
            alarmManager = null;
        }
    }


}
