/*
 * Application subclass that, on creation, starts crash reporting, stores itself as the
 * process-wide instance, calls d.a and installs a default uncaught-exception handler that chains
 * to the previous one. On an uncaught exception while the "is_camera_mode" preference is true, it
 * records the crash, logs an analytics event and, five seconds later, sets an alarm to open
 * Restart_CameraMode_Activity about one second ahead before killing the process. Once that restart
 * is scheduled, the previous handler is no longer called. The memory and termination callbacks
 * only log, and getAdManager builds an interstitial from a stored rate.
 */
package com.code.bluegeny.myhomeview;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.code.bluegeny.myhomeview.activity.Restart_CameraMode_Activity;
import com.code.bluegeny.myhomeview.firebase.database.UserDatabase;
import com.code.bluegeny.myhomeview.firebase.AnalyticsLogger;
import com.code.bluegeny.myhomeview.firebase.AppPrefs;
import com.code.bluegeny.myhomeview.firebase.CrashReporter;

import io.branch.referral.d;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class CustomBranchApp extends Application {

    /**
     * The handler in place before onCreate, captured once so that crashHandler can forward to it.
     */
    public static Thread.UncaughtExceptionHandler defaultExceptionHandler = null;
    /**
     * Set in onCreate; crashHandler and the delayed restart task read it through getInstance, so
     * both depend on onCreate having run.
     */
    public static CustomBranchApp instance;
    /**
     * Set once a restart is scheduled and never reset, so any later uncaught exception in this
     * process also skips the previous handler.
     */
    private static volatile boolean restartScheduled = false;
    private static Thread.UncaughtExceptionHandler crashHandler = new Thread.UncaughtExceptionHandler() {
        @Override
        public void uncaughtException(Thread t, Throwable e) {

            CrashReporter.logField("GN_CustomBranchApp", "UncaughtExceptionHandler()");
            CrashReporter.recordThrowable(e);

            // This must run before the check below, because restartScheduled is only set inside
            // it.
            restartCameraAfterCrash(CustomBranchApp.getInstance().getApplicationContext());
            // hand the exception on to the previous default handler, unless a scheduled restart
            // will end the process itself
            if(defaultExceptionHandler != null && !restartScheduled)
                defaultExceptionHandler.uncaughtException(t, e);
        }

    };


    @Override
    public void onTrimMemory (int level) {
        super.onTrimMemory(level);
        CrashReporter.logField("GN_CustomBranchApp", "onTrimMemory():Level="+level);
        // The switch has only a default branch, so every level is logged and nothing else happens.
        switch(level){
            default:
                return;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        CrashReporter.init(this);

        instance = this;
        // Initialize the Branch object
        d.a(this);
        // Capturing only the first handler keeps crashHandler from becoming its own predecessor,
        // which would make forwarding recurse.
        if(defaultExceptionHandler == null) {
            defaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        }
        Thread.setDefaultUncaughtExceptionHandler(crashHandler);

    }

    private static void restartCameraAfterCrash(Context context) {
        try{
            // With the flag false or unset, nothing is scheduled and the handler forwards the
            // exception as usual.
            if(new AppPrefs(context).getBoolean("is_camera_mode", false)){
                CrashReporter.logField("GN_CustomBranchApp", "UncaughtException_Restart_Cam()");
                new AppPrefs(context).putBoolean("send_ReCCTVMode_msg", false);
                new AppPrefs(context).putBoolean("show_CCTVMode_Off_msg", false);


                new UserDatabase().recordCameraModeCrash(context);
                String userId = new AppPrefs(context).getUserId();
                if (userId != null) {
                    AnalyticsLogger.logCustomString("CRASH_CAMERA_RESTART", "USER_ID", userId);
                } else {
                    AnalyticsLogger.logCustom("CRASH_CAMERA_RESTART");
                }

                // A fresh single-thread executor runs the restart five seconds after the crash,
                // off the crashing thread.
                ScheduledThreadPoolExecutor mScheduledExecutorService = new ScheduledThreadPoolExecutor(1);
                mScheduledExecutorService.schedule(new Runnable() {
                    public void run() {
                        try {
                            CrashReporter.logField("GN_CustomBranchApp", "UncaughtException_Restart_Cam(): ThreadPool Start");
                            Intent mStartActivity = new Intent(CustomBranchApp.getInstance().getBaseContext(), Restart_CameraMode_Activity.class);
                            mStartActivity.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_SINGLE_TOP
                                    | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                                    | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            // FLAG_CANCEL_CURRENT replaces any pending intent already registered
                            // under this request code, so the alarm carries this new intent.
                            PendingIntent mPendingIntent = PendingIntent.getActivity(CustomBranchApp.getInstance().getBaseContext(), 54067, mStartActivity,
                                    PendingIntent.FLAG_CANCEL_CURRENT);
                            AlarmManager mgr = (AlarmManager) CustomBranchApp.getInstance().getBaseContext().getSystemService(Context.ALARM_SERVICE);
                            // All three branches fire at wall-clock now plus 1000 ms and wake the
                            // device; 23 and later can fire even in idle mode, and 19 and later
                            // fire exactly.
                            if (Build.VERSION.SDK_INT >= 23) {
                                mgr.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 1000L, mPendingIntent);
                            } else if (Build.VERSION.SDK_INT >= 19) {
                                mgr.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 1000L, mPendingIntent);
                            } else {
                                mgr.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 1000L, mPendingIntent);
                            }

                            // The alarm is set before the process is killed because it belongs to
                            // the system and still fires after the process is gone.
                            android.os.Process.killProcess(android.os.Process.myPid());
                            System.exit(0);
                        } catch (Exception e) {
                            //nothing
                        }
                    }
                }, 5L, TimeUnit.SECONDS);
                // Set only after schedule returns; if any earlier step throws, it stays false and
                // the previous handler still gets the exception.
                restartScheduled = true;
            }

        }catch(Exception e){
            //nothing
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs during attachBaseContext, before onCreate, so classes from secondary dex files can
        // load before any code uses them.
        androidx.multidex.MultiDex.install(this);
    }

    @Override
    public void onLowMemory(){
        super.onLowMemory();
        CrashReporter.logField("GN_CustomBranchApp", "onLowMemory()");
    }

    @Override
    public void onTerminate(){
        super.onTerminate();
        CrashReporter.logField("GN_CustomBranchApp", "onTerminate()");
    }

    public static CustomBranchApp getInstance() {
        return instance;
    }

    /** A full-screen ad at the stored AdMob rate, for a screen to load with its unit id and destroy. */
    public com.code.bluegeny.myhomeview.ads.InterstitialAd2 getAdManager() {
        // Builds a new ad object on every call and reads the rate each time, using 100 when none
        // is stored.
        return new com.code.bluegeny.myhomeview.ads.InterstitialAd2(this, new AppPrefs(this).getInt("global_admob_rate", 100),
                "Splash_Login", getString(R.string.facebook_ad_unit_id_full), getString(R.string.admob_unit_id_full_main));
    }
}
