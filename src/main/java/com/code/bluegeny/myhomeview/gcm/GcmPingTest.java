/*
 * Answers a ping request by collecting device and app state flags into a JSON object and recording
 * it through UserDatabase. On API 23 and later, an idle device is also briefly woken and the doze
 * state recorded. Startup config and ICE servers are then reloaded through chained callbacks,
 * merging the shared list with the fetched one. JSON errors are passed to CrashReporter.
 */
package com.code.bluegeny.myhomeview.gcm;

import android.content.Context;
import android.os.Build;
import android.os.PowerManager;

import com.code.bluegeny.myhomeview.Splash_Activity;
import com.code.bluegeny.myhomeview.billing.IapManager;
import com.code.bluegeny.myhomeview.firebase.AppPrefs;
import com.code.bluegeny.myhomeview.firebase.CrashReporter;
import com.code.bluegeny.myhomeview.firebase.DeviceUtils;
import com.code.bluegeny.myhomeview.firebase.database.IceServerRepository;
import com.code.bluegeny.myhomeview.firebase.database.StartupConfigLoader;
import com.code.bluegeny.myhomeview.firebase.database.UserDatabase;
import com.code.bluegeny.myhomeview.firebase.message.PremiumConnection;
import com.code.bluegeny.myhomeview.google_login.google_login_Activity;
import com.code.bluegeny.myhomeview.mainactivity_service.MainActivity_Service;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.PeerConnection;

public class GcmPingTest {
    private static String tag = "GN_GCM_PingTest";

    private Context context;
    public GcmPingTest(Context ctx) {
        CrashReporter.init(ctx);
        context = ctx;
    }

    public void sendPingStatus(String message) {
        try {
            CrashReporter.logField(tag, "Notify()");
            String[] msg_parse = message.split(",");

            //get status values
            boolean screenon = DeviceUtils.isScreenOn(context);
            boolean keylocked = DeviceUtils.isKeyguardLocked(context);
            boolean isPrmConn = PremiumConnection.isStarted();
            boolean isCameraModeActive = MainActivity_Service.isRunning;
            boolean isLoginActive = google_login_Activity.isResumed; //google_login_Activity
            boolean isSplashActive = Splash_Activity.active;
            boolean isPowerConnected = DeviceUtils.isCharging(context);
            boolean isNetworkConnected = DeviceUtils.isNetworkConnected(context);

            //create status report string
            JSONObject status = new JSONObject();
            status.put("ScrOn", screenon);
            status.put("ScrLock", keylocked);
            status.put("PrmConn", isPrmConn);
            status.put("CameraMode", isCameraModeActive);
            status.put("Login_Pg", isLoginActive);
            status.put("Splash_Pg", isSplashActive);
            status.put("Power", isPowerConnected);
            status.put("Internet", isNetworkConnected);
            String gcmString = status.toString();

            //API 23+: log doze mode state, wake the device if it is in doze mode
            boolean isDozeMode = false;
            // PowerManager.isDeviceIdleMode exists only from API 23, so older devices skip both
            // the doze check and its wake lock.
            if(Build.VERSION.SDK_INT >= 23) {
                PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                isDozeMode = powerManager.isDeviceIdleMode();
                String msg = "ACTION_DEVICE_IDLE_MODE_CHANGED, IDLE=" + isDozeMode;
                CrashReporter.logField(tag, "Battery_BroadcastReceiver(): " + msg);
                if (isDozeMode == true) {

                    PowerManager.WakeLock dozeWakelock;
                    // FULL_WAKE_LOCK combined with ACQUIRE_CAUSES_WAKEUP turns the screen on. The
                    // timed acquire(3000) releases the lock itself after three seconds, so no
                    // release call is needed.
                    int waketype = PowerManager.FULL_WAKE_LOCK |
                            PowerManager.ACQUIRE_CAUSES_WAKEUP;
                    // This local shadows the class tag field and only names the wake lock.
                    String tag = "seecitv_gcm_wakelock";

                    dozeWakelock = powerManager.newWakeLock(waketype, tag);
                    //automatically free doze wakelock
                    dozeWakelock.acquire(3000);

                    UserDatabase dbUser = new UserDatabase();
                    dbUser.recordDozeOn(context);
                }
            }

            //Ping status report
            UserDatabase dbUser = new UserDatabase();
            // The ping report is recorded on every call, whether or not the device was idle.
            dbUser.recordPingTest(context, gcmString);

            //Load config and ICE servers
            (new StartupConfigLoader(context)).loadConfig(new StartupConfigLoader.ConfigCallback() {
                @Override
                public void onConfigLoaded(boolean success, final List<PeerConnection.IceServer> iceFromShare) {
                    // Defaults to false when unset, which enables the retry path on failure.
                    final boolean isGlobalFirst = new AppPrefs(context).getBoolean("global_ice_share", false);
                    (new IceServerRepository(context)).loadIceServers("Ptest", isGlobalFirst, IapManager.isPremium(), new IceServerRepository.IceResultCallback() {
                        @Override
                        public void onIceResult(boolean success, List<PeerConnection.IceServer> turnServerList) {
                            // On success the two lists are merged. On failure a retry runs only
                            // when global-first is off, and with global-first on nothing is
                            // merged. The retry's result is merged whatever its success flag says.
                            if(success) {
                                (new IceServerRepository(context)).mergeIceServers(iceFromShare, turnServerList);
                            }
                            //If failed and global ICE sharing is off, retry.
                            else if(!isGlobalFirst) {

                                (new IceServerRepository(context)).retryFromShare(IapManager.isPremium(), new IceServerRepository.IceCallback() {
                                    @Override
                                    public void onIceResult(boolean success, List<PeerConnection.IceServer> iceServers) {
                                        (new IceServerRepository(context)).mergeIceServers(iceFromShare, iceServers);
                                    }
                                });
                            }
                        }
                    });
                }
            });
        } catch (JSONException e) {
            // Only JSONException from building the status is caught here. Other runtime errors
            // propagate to the caller.
            CrashReporter.recordException(e);
        }
    }

    // Names fcm/MyFirebaseMessagingService calls (its handler.PingHandler is this class).
    /** The device's settings and state go back to the asker as the ping status report. */
    public void sendSettingInfo(Context c, String message) { sendPingStatus(message); }
    /**
     * FirebaseDatabase.goOffline disconnects the default database instance until goOnline is
     * called.
     */
    public void goOffline(Context c) { com.google.firebase.database.FirebaseDatabase.getInstance().goOffline(); }
}
