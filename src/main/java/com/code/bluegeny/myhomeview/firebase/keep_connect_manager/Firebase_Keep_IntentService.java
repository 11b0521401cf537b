/*
 * Keeps camera mode alive in the background. checkAlarmAndConnect, reached from onHandleIntent,
 * reconnects the Firebase database and waits for an auth state. With a signed-in user it may wake
 * the device, counts the alarm in UserDatabase and reads a value through
 * UserDatabase.listenOnConnect. A false value resends the keep-alive broadcast, a missing value
 * closes camera mode, and a true value needs nothing. If the "fbalarmcount" preference is off, the
 * keep-alive alarm is stopped instead.
 */
package com.code.bluegeny.myhomeview.firebase.keep_connect_manager;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.auth.FirebaseUser;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;

import com.code.bluegeny.myhomeview.broadcast_receiver.CCTVModeOffReceiver;
import com.code.bluegeny.myhomeview.firebase.AnalyticsLogger;
import com.code.bluegeny.myhomeview.firebase.AppPrefs;
import com.code.bluegeny.myhomeview.firebase.CrashReporter;
import com.code.bluegeny.myhomeview.firebase.database.UserDatabase;
import com.code.bluegeny.myhomeview.mainactivity_service.MainActivity_Service;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

public class Firebase_Keep_IntentService extends android.app.IntentService {

    public Firebase_Keep_IntentService() {
        // The name only labels the worker thread.
        super("FKI");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        checkAlarmAndConnect();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void checkAlarmAndConnect()
    {
        try {

            // Nothing is done unless the main service is running; the same flag is checked again
            // inside the listener, because the reply arrives later.
            if( MainActivity_Service.isRunning ) {
                CrashReporter.logField("GN_FB_Keep_IntSvc", "Firebase goOnline");
                FirebaseDatabase.getInstance().goOnline();

                // The listener fires asynchronously, so onHandleIntent returns before any of the
                // work below runs.
                FirebaseAuth.getInstance().addAuthStateListener(new FirebaseAuth.AuthStateListener() {
                    @Override
                    public void onAuthStateChanged(FirebaseAuth firebaseAuth) {
                        FirebaseUser user = firebaseAuth.getCurrentUser();
                        if (user != null) {
                            // The listener is unregistered in both branches, so each run handles a
                            // single auth state.
                            FirebaseAuth.getInstance().removeAuthStateListener(this);
                            String userId = user.getUid();
                            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                // In Doze (API 23 and up) the device is woken for 10 seconds,
                                // after which the timed wake lock releases itself.
                                if (pm.isDeviceIdleMode()) {
                                    CrashReporter.logField("GN_FB_Keep_IntSvc", "wakeLock()");
                                    PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "seecitv_wakelock");
                                    wakeLock.acquire(10 * 1000);
                                }
                            }

                            CrashReporter.logField("GN_FB_Keep_IntSvc", "onReceive(): Send");
                            AppPrefs prefs = new AppPrefs(Firebase_Keep_IntentService.this);
                            // The preference defaults to true, so the keep-alive work runs unless
                            // it has been turned off; turning it off makes the next alarm stop the
                            // chain.
                            if( prefs.getBoolean("fbalarmcount", true)) {
                                CrashReporter.logField("GN_FB_Keep_IntSvc", "Save FB Alarm Count");
                                new UserDatabase().incrementFbAlarmCount(Firebase_Keep_IntentService.this, userId);

                                CrashReporter.logField("GN_FB_Keep_IntSvc", "onReceive(): Check onConnect");
                                new UserDatabase().listenOnConnect(Firebase_Keep_IntentService.this, userId, new ValueEventListener() {
                                    @Override
                                    public void onDataChange(DataSnapshot dss) {
                                        // Missing data closes camera mode when the main service is
                                        // running; a present value of false resends the
                                        // keep-alive, and true leaves things as they are.
                                        if( dss.exists()) {
                                            try {
                                                // A value that can't be read as a Boolean throws
                                                // here and is only recorded, so no broadcast is
                                                // sent.
                                                if (!dss.getValue(Boolean.class) && MainActivity_Service.isRunning) {
                                                    AnalyticsLogger.logCustomString("RECOVER_CAMERA_MODE", "TYPE", "ALARM_MANAGER");
                                                    CCTVModeOffReceiver.CameraModeBroadcaster.sendKeepAlive(Firebase_Keep_IntentService.this);
                                                }
                                            } catch (Exception e) {
                                                CrashReporter.recordException(e);
                                            }
                                        }
                                        else if( MainActivity_Service.isRunning ) {
                                            CCTVModeOffReceiver.CameraModeBroadcaster.sendCloseCameraMode(Firebase_Keep_IntentService.this);
                                        }
                                    }

                                    @Override
                                    public void onCancelled(DatabaseError error) {
                                        CrashReporter.recordException(error.toException());
                                    }
                                });
                            } else {

                                // With the preference off, stopping the alarm clears alarmSet, so
                                // the receiver no longer re-arms.
                                KeepAliveAlarm.stopAlarm(Firebase_Keep_IntentService.this);
                            }
                        } else {
                            FirebaseAuth.getInstance().removeAuthStateListener(this);
                            CrashReporter.logJson("GN_FB_Keep_IntSvc", "Authentication", "User == null");
                            CrashReporter.reportPairTrace("GN_FB_Keep_IntSvc", "Authentication", "User == null");
                        }
                    }
                });
            }
        } catch (Exception e) {
            // Exceptions raised while registering are recorded here; those thrown inside the
            // callbacks happen later, outside this try.
            CrashReporter.recordException(e);
        }
    }

}
