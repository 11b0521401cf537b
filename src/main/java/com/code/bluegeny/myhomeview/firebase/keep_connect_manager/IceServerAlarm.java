/*
 * Schedules and cancels the one-shot alarm that wakes Firebase_IceServer_AlarmReceiver about every
 * 23 hours. startAlarm sets a single alarm, and the receiver calls it again while alarmSet holds,
 * forming a repeating chain. stopAlarm breaks the chain and clears the user's ICE renew counters.
 */
package com.code.bluegeny.myhomeview.firebase.keep_connect_manager;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.code.bluegeny.myhomeview.firebase.AppPrefs;
import com.code.bluegeny.myhomeview.firebase.CrashReporter;
import com.code.bluegeny.myhomeview.firebase.database.UserDatabase;

public class IceServerAlarm {
    private static AlarmManager alarmManager;
    /**
     * 1000 × 60 × 60 × 23 = 82,800,000 ms, that is 23 hours; the field is public, so a change
     * takes effect at the next startAlarm.
     */
    public static long intervalMillis = 1000 * 60 * 60 * 23;
    public static boolean alarmSet = false;




    public static void startAlarm(Context context)
    {
        // The same request code and target give a PendingIntent that matches any already
        // scheduled, so cancelling it replaces the pending alarm rather than adding a second one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 8112, new Intent(context, Firebase_IceServer_AlarmReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);
        if( alarmManager != null ) {
            alarmManager.cancel(pendingIntent);
            alarmManager = null;
            alarmSet = false;
        }

        CrashReporter.logField("GN_EzRTC_IceServ_Alm", "Start() interval_time = " + intervalMillis);
        alarmSet = true;
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // From API 23 the alarm may fire in Doze; from KitKat on, exact timing needs setExact, and
        // older versions use set.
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
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 8112, new Intent(context, Firebase_IceServer_AlarmReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);
        // Clearing alarmSet first stops the receiver from re-arming; the renew counters are
        // removed only when a user id is stored.
        alarmSet = false;
        if( alarmManager == null ) alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if( alarmManager != null ){
            alarmManager.cancel(pendingIntent);
            pendingIntent.cancel();
            alarmManager = null;
        }
        String userId = new AppPrefs(context).getUserId();
        if( userId != null ) {
            new UserDatabase().removeIceRenewCount(context, userId);
            new UserDatabase().removeIceRenewFailed(context, userId);
        }
    }

}
