/*
 * A background job checks, while the main service is running, whether the signed-in user's
 * connection is still alive. It brings the Firebase database online and waits for a signed-in
 * user, waking the screen if the device is idle. If the "fbalarmcount" preference is on, it
 * registers and then checks the connection through ConnectionChecker; if it is off, it cancels the
 * alarm schedule. The outcome goes to a static callback that is called at most once and then
 * cleared.
 */
package com.code.bluegeny.myhomeview.alarm_manager.keep_connect_manager;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;
import androidx.core.app.JobIntentService;

import com.code.bluegeny.myhomeview.mainactivity_service.MainActivity_Service;
import com.code.bluegeny.myhomeview.util.AppLog;
import com.code.bluegeny.myhomeview.util.Preferences;
import com.code.bluegeny.myhomeview.util.connection.ConnectionChecker;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

public class Firebase_Keep_IntentService extends JobIntentService {
    private static String _TAG = "GN_FB_Keep_IntSvc";

    /**
     * Shared by all instances and cleared after the first result or error, so a caller must set it
     * again via setCallback before each run it wants to hear about.
     */
    private static KeepAliveCallback callback = null;

    public interface KeepAliveCallback {
        void onResult(boolean isAlive);
        void onError(Exception e);
    }

    public static void setCallback(KeepAliveCallback cb) {
        callback = cb;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    protected void onHandleWork(Intent intent) {
        // Runs on JobIntentService's worker thread; connectFirebase only registers listeners and
        // returns, and results arrive later through Firebase callbacks.
        connectFirebase();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }



    private void connectFirebase() {
        try {

            // Check mainActivityService
            if (!MainActivity_Service.isRunning)
                return;


            AppLog.log(_TAG, "Firebase goOnline");
            FirebaseDatabase.getInstance().goOnline();
            FirebaseAuth mAuth_temp = FirebaseAuth.getInstance();
            mAuth_temp.addAuthStateListener(new FirebaseAuth.AuthStateListener() {

                @Override
                public void onAuthStateChanged(FirebaseAuth firebaseAuth) {
                    FirebaseUser user = firebaseAuth.getCurrentUser();
                    if (user != null) {
                        // Removed on first use so one run reports at most one result.
                        FirebaseAuth.getInstance().removeAuthStateListener(this);
                        String my_uid = user.a();

                        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);

                        // isDeviceIdleMode exists only from API 23, hence the version check; the
                        // lock releases itself after 10000 ms.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && pm.isDeviceIdleMode()) {
                            AppLog.log(_TAG, "wakeLock()");
                            // 화면을 켭니다.
                            PowerManager.WakeLock wl = pm.newWakeLock(
                                    PowerManager.FULL_WAKE_LOCK |
                                            PowerManager.ACQUIRE_CAUSES_WAKEUP, "seecitv_wakelock");
                            wl.acquire(10000);
                        }

                        // Defaults to true when the preference has never been written.
                        boolean server_alerting = new Preferences(Firebase_Keep_IntentService.this).getBoolean("fbalarmcount", true);
                        if (server_alerting) {

                            //Connection관리자를 이용해서 Connection을 관리한다.
                            new ConnectionChecker().registerConnection(Firebase_Keep_IntentService.this, my_uid);

                            AppLog.log(_TAG, "onReceive(): Check onConnect");
                            new ConnectionChecker().checkConnection(Firebase_Keep_IntentService.this, my_uid, new ValueEventListener() {
                                @Override
                                public void onDataChange(DataSnapshot dataSnapshot) {
                                    if (dataSnapshot.a()) {
                                        try {
                                            // Unboxing a null value throws here; the catch below
                                            // then reports it through onError.
                                            boolean isConnected = dataSnapshot.getValue(Boolean.class);

                                            if ( callback != null ) {
                                                callback.onResult(isConnected);
                                                callback = null;
                                            }
                                        } catch ( Exception e ) {
                                            AppLog.logException(e);
                                            if ( callback != null ) {
                                                callback.onError(e);
                                                callback = null;
                                            }
                                        }
                                    }
                                }

                                @Override
                                public void onCancelled(DatabaseError databaseError) {
                                    AppLog.logException(databaseError.toException());
                                    if ( callback != null ) {
                                        callback.onError(databaseError.toException());
                                        callback = null;
                                    }
                                }
                            });
                        } else {
                            // With alerting turned off, future alarms are cancelled and the
                            // callback is not called.
                            AlarmScheduler.cancel(Firebase_Keep_IntentService.this);
                        }
                    } else {
                        // Without a user the listener is removed and the caller gets an error.
                        FirebaseAuth.getInstance().removeAuthStateListener(this);
                        AppLog.logError(_TAG, "Authentication", "User == null");
                        AppLog.reportWarning(_TAG, "Authentication", "User == null");
                        if ( callback != null ) {
                            callback.onError(new NullPointerException("User is NULL"));
                            callback = null;
                        }
                    }
                }
            });
        } catch (Exception e) {
            // Only errors thrown while setting up the listeners reach here; errors inside later
            // callbacks are handled there.
            AppLog.logException(e);
            if ( callback != null ) {
                callback.onError(e);
                callback = null;
            }
        }
    }
}
