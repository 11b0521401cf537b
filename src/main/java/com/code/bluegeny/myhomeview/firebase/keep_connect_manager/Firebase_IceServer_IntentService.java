/*
 * Refreshes, in the background, the list of ICE servers used for WebRTC connections.
 * onHandleIntent only registers a Firebase auth listener and returns. Once a signed-in user is
 * reported, goOnline reconnects the database, may briefly wake the device, loads the startup
 * config and then asks IceServerRepository for shared servers. The config's servers are merged
 * with the shared ones, and the user's renew or renew-failed counter is bumped in UserDatabase.
 * Nothing runs unless MainActivity_Service.isRunning is set.
 */
package com.code.bluegeny.myhomeview.firebase.keep_connect_manager;

import com.google.firebase.auth.FirebaseUser;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;

import com.code.bluegeny.myhomeview.billing.IapManager;
import com.code.bluegeny.myhomeview.firebase.AppPrefs;
import com.code.bluegeny.myhomeview.firebase.CrashReporter;
import com.code.bluegeny.myhomeview.firebase.database.IceServerRepository;
import com.code.bluegeny.myhomeview.firebase.database.StartupConfigLoader;
import com.code.bluegeny.myhomeview.firebase.database.UserDatabase;
import com.code.bluegeny.myhomeview.mainactivity_service.MainActivity_Service;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;

import java.util.List;

import org.webrtc.PeerConnection;

public class Firebase_IceServer_IntentService extends android.app.IntentService {

    public Firebase_IceServer_IntentService() {
        // The string only names the worker thread that IntentService creates.
        super("FII");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // This runs on the IntentService worker thread; if the main service isn't running, the
        // intent is dropped and the service stops without contacting Firebase.
        if( MainActivity_Service.isRunning ) {
            authenticateAndStart();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    private void authenticateAndStart()
    {
        try {
            // The listener is called back asynchronously, so this method returns at once and the
            // rest of the work runs after onHandleIntent has finished.
            FirebaseAuth.getInstance().addAuthStateListener(new FirebaseAuth.AuthStateListener() {
                @Override
                public void onAuthStateChanged(FirebaseAuth firebaseAuth) {
                    FirebaseUser user = firebaseAuth.getCurrentUser();
                    if (user != null) {
                        // The listener is unregistered before goOnline, so each registration leads
                        // to at most one refresh; when the user is null the listener stays
                        // registered, so a later sign-in still triggers the refresh.
                        FirebaseAuth.getInstance().removeAuthStateListener(this);
                        String userId = user.getUid();
                        goOnline(userId);
                    } else {
                        CrashReporter.reportPairTrace("GN_FB_Ice_IntSrv", "Authentication", "User == null");
                    }
                }
            });
        } catch (Exception e) {
            CrashReporter.recordException(e);
        }
    }

    private void goOnline(final String userId)
    {
        CrashReporter.logField("GN_FB_Ice_IntSrv", "Firebase goOnline");
        // Reconnects the realtime database so that the reads below can reach the server.
        FirebaseDatabase.getInstance().goOnline();

        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // isDeviceIdleMode exists only from API 23. In Doze the device is woken for 3000 ms, after
        // which the timed wake lock releases itself.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (pm.isDeviceIdleMode()) {
                CrashReporter.logField("GN_FB_Ice_IntSrv", "wakeLock()");
                PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "seecitv_wakelock");
                wakeLock.acquire(3000);
            }
        }
        StartupConfigLoader configLoader = new StartupConfigLoader(this);
        configLoader.loadConfig(new StartupConfigLoader.ConfigCallback() {
            @Override
            public void onConfigLoaded(boolean success, List<PeerConnection.IceServer> iceServers) {
                AppPrefs prefs = new AppPrefs(Firebase_IceServer_IntentService.this);
                // With global sharing off, a failed load gets one retry through retryFromShare;
                // with it on, a failure ends the run.
                final boolean globalShare = prefs.getBoolean("global_ice_share", false);
                IceServerRepository repo = new IceServerRepository(Firebase_IceServer_IntentService.this);
                // The first argument is a label passed along with the request; the premium flag
                // from IapManager is read at call time.
                repo.loadIceServers(
                        "Ice Alarmmager, Get Share ICE",
                        globalShare,
                        IapManager.isPremium(),
                        new IceServerRepository.IceResultCallback() {
                            @Override
                            public void onIceResult(boolean success, List<PeerConnection.IceServer> sharedIceServers) {
                                if (success) {
                                    // The config's servers are merged with the shared ones, and a
                                    // success counts as one renewal for this user.
                                    new IceServerRepository(Firebase_IceServer_IntentService.this).mergeIceServers(iceServers, sharedIceServers);
                                    new UserDatabase().incrementIceRenew(Firebase_IceServer_IntentService.this, userId);
                                } else {
                                    CrashReporter.reportPairProblem("GN_FB_Ice_IntSrv", "IntentService, Get Ice", "Failed to get Ice");
                                    if (!globalShare) { // 한번더 받을 기회를 가진다.
                                        new IceServerRepository(Firebase_IceServer_IntentService.this).retryFromShare(
                                                IapManager.isPremium(),
                                                new IceServerRepository.IceCallback() {
                                                    @Override
                                                    public void onIceResult(boolean success, List<PeerConnection.IceServer> retryIceServers) {
                                                        // The merge runs whether or not the retry succeeded;
                                                        // only the choice of counter to bump depends on
                                                        // success.
                                                        new IceServerRepository(Firebase_IceServer_IntentService.this).mergeIceServers(
                                                                iceServers,
                                                                retryIceServers
                                                        );
                                                        if (success) {
                                                            new UserDatabase().incrementIceRenew(Firebase_IceServer_IntentService.this, userId);
                                                        } else {
                                                            new UserDatabase()
                                                                    .incrementIceRenewFailed(
                                                                            Firebase_IceServer_IntentService.this,
                                                                            userId
                                                                    );
                                                        }
                                                    }
                                                }
                                        );
                                    }
                                }
                            }
                        }
                );
            }
        });
    }
}
