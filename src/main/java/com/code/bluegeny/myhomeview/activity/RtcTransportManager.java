/*
 * Runs one viewer-side WebRTC connection attempt and later tears it down. start() sets the static
 * running flag, registers a broadcast receiver, and starts audio routing and a speaker. It then
 * calls checkIntentAndConnect(), which connects at once with the cached ICE servers or fetches
 * them first. Meanwhile a 20-second timer calls destroy() unless the connected callback cancels
 * it. destroy() releases the resources, clears the singleton and sets running to whether a
 * connection ever succeeded, then runs at most one follow-up launch and the one-shot destroy
 * listener.
 */
package com.code.bluegeny.myhomeview.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.code.bluegeny.myhomeview.activity.motion_detection.MotionDetectionController;
import com.code.bluegeny.myhomeview.activity.prd_monitoring.ReceiverManager;
import com.code.bluegeny.myhomeview.ezRTC.AudioRoutingManager;
import com.code.bluegeny.myhomeview.ezRTC.ConnectionGate;
import com.code.bluegeny.myhomeview.ezRTC.EzRtcManager;
import com.code.bluegeny.myhomeview.ezRTC.EzRtcManager2;
import com.code.bluegeny.myhomeview.ezRTC.RtcSession;
import com.code.bluegeny.myhomeview.firebase.AnalyticsLogger;
import com.code.bluegeny.myhomeview.firebase.AppPrefs;
import com.code.bluegeny.myhomeview.firebase.CrashReporter;
import com.code.bluegeny.myhomeview.firebase.DeviceUtils;
import com.code.bluegeny.myhomeview.firebase.SettingsStore;
import com.code.bluegeny.myhomeview.firebase.database.IceServerRepository;
import com.code.bluegeny.myhomeview.firebase.database.StartupConfigLoader;
import com.code.bluegeny.myhomeview.firebase.database.UserDatabase;
import com.code.bluegeny.myhomeview.billing.FirebaseReceiptWriter;
import com.code.bluegeny.myhomeview.billing.IapManager;
import com.code.bluegeny.myhomeview.speech.TextSpeaker;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.List;

import org.webrtc.PeerConnection;

public class RtcTransportManager {
    private EzRtcManager ezRtcConnector;

    private RtcSession ezRtcSession = null;
    private AudioRoutingManager ezRtcController;
    private TextSpeaker ttsPlayer;
    private Handler handler;

    /**
     * Both flags are static, so every instance and isRunning() callers share them; start() sets
     * running to true and connectSuccess to false, and the connector callbacks and destroy()
     * update them later.
     */
    private static boolean running = false;
    private static boolean connectSuccess = false;

    /**
     * 연결 종료 시 실행할 후속 작업을 결정하는 플래그.
     *
     * prdMonitoringActive: 종료 시 PRD 모니터링 후속 처리 실행
     * motionDetectionActive: 종료 시 모션 감지 후속 처리 실행 (prdMonitoringActive보다 우선)
     */
    public static boolean prdMonitoringActive = false;

    public static boolean motionDetectionActive = false;

    public interface DestroyCallback {
        void onDestroyed();
    }
    public static boolean isRunning(){
        return running;
    }

    private BroadcastRegistrar receiverHolder;
    public static DestroyCallback destroyListener;

    public static void setDestroyListener(DestroyCallback cb) {
        destroyListener = cb;
    }

    /**
     * 지연 생성되는 싱글톤 인스턴스. destroy() 시 null 로 해제된다.
     */
    private static RtcTransportManager instance;

    public RtcTransportManager() {
    }


    /**
     * Lazy creation without synchronization; destroy() nulls the field, so the next call after a
     * finished teardown builds a fresh object. When a session exists, the field is cleared only
     * inside its dispose callback.
     */
    public static RtcTransportManager getInstance() {
        if (instance == null) {
            CrashReporter.logField("GN_CCTV_ConnD_Trans", "getInstance(): new create");
            instance = new RtcTransportManager();
        }

        return instance;
    }

    // =========================
    // Lifecycle
    // =========================
    public void start(Context context, String modeBroadcast, boolean setupSignaling, String selectedRole) {
        CrashReporter.init(context);
        CrashReporter.logField("GN_CCTV_ConnD_Trans", "onCreate()");

        running = true;
        connectSuccess = false;

        // The registrar is kept if one already exists, but a new ConnectReceiver is registered on
        // every start(); destroy() unregisters it and drops the registrar.
        if (receiverHolder == null) receiverHolder = new BroadcastRegistrar();
        receiverHolder.register(context, new ConnectReceiver());

        ttsPlayer = new TextSpeaker(context);

        // The audio routing manager survives destroy() (which only stops it), so it is reused and
        // restarted on each start().
        if (ezRtcController == null) {
            ezRtcController = new AudioRoutingManager();
        }
        ezRtcController. start(context);

        checkIntentAndConnect(context, modeBroadcast, setupSignaling, selectedRole);
    }

    // setupSignaling 이 true 면 modeBroadcast 를, false 면 사용자 ID 를 연결 키로 사용한다.
    private void checkIntentAndConnect(Context context, String modeBroadcast, boolean setupSignaling, String selectedRole){
        CrashReporter.logField("GN_CCTV_ConnD_Trans", "Check_Intent_RTC_Connect()");

        String userId = new AppPrefs(context). getUserIdOrExit();


        String MyDBRoot = DeviceUtils. getAndroidId(context);

        // A null or empty role means there is no peer, so no connection is attempted and the else
        // branch tears everything down at once.
        if( (selectedRole!=null) && (!selectedRole.isEmpty()) ) {

            CrashReporter.logField("GN_CCTV_ConnD_Trans", "Firebase goOnline");
            FirebaseDatabase.getInstance().goOnline();

            // The keep-screen-on setting defaults to true when it is unset; only then, and only if
            // the standby screen is running, is its preview stopped before connecting.
            if(new SettingsStore(context).getBoolean(SettingsStore. SettingKeys.keepscreenOnKey, true)){
                if(CCTV_Standby_Full_Activity.isRunning()) {
                    CCTV_Standby_Full_Activity.StandbyLauncher.sendStopPreview(context);
                }
            }

            // The connector is created lazily, and both callbacks below are set again on every
            // call, replacing any earlier ones.
            if (ezRtcConnector == null) {
                ezRtcConnector = new EzRtcManager();
            }

            ezRtcConnector.setConnectedCallback(new EzRtcManager.OnConnected() {
                @Override
                public void onConnected() {
                    // 실제 연결성공 시점

                    CrashReporter.logField("GN_CCTV_ConnD_Trans", "Success EzRTC Connect");

                    // Cancelling the handler here stops the 20-second timeout from calling
                    // destroy() on a live connection, and the flag later decides the value running
                    // keeps after destroy().
                    connectSuccess = true;

                    if(handler != null) {
                        handler.removeCallbacksAndMessages(null);
                        handler = null;
                    }
                }
            });

            ezRtcConnector.setClosedCallback(new EzRtcManager.OnClosed() {
                @Override
                public void onClosed() {
                    CrashReporter.logField("GN_CCTV_ConnD_Trans", "Success EzRTC Connect");

                    connectSuccess = false;
                    running = false;
                    // Release is posted to the main looper, and the null check covers the case
                    // where destroy() has already cleared the connector.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            // 연결 종료 시 EzRTC 연결 객체 해제
                            if(ezRtcConnector != null ) {
                                EzRtcManager2. getInstance().release();
                                ezRtcConnector. release();
                                ezRtcConnector = null;
                            }
                        }
                    });
                }
            });

            final String finalUserId = userId;
            final String finalMyDBRoot = MyDBRoot;
            // With cached ICE servers the viewer connects immediately and records their count;
            // with none it must wait for fetchIceThenCallback() to merge a list before connecting.
            if(EzRtcManager.iceServers.size() > 0){
                new UserDatabase().setTotalIceServers(finalUserId, DeviceUtils.getAndroidId(context), EzRtcManager.iceServers.size());

                if(setupSignaling) {
                    this.ezRtcSession = ezRtcConnector.connectAsViewer(context, true,  modeBroadcast, finalMyDBRoot, selectedRole);
                }else{
                    this.ezRtcSession = ezRtcConnector.connectAsViewer(context, false, finalUserId, finalMyDBRoot, selectedRole);
                }
            }else{
                AnalyticsLogger.logCustomString("CONN_DLG_ZERO_ICE", "TYPE", "TRANSP");
                fetchIceThenCallback(context, new ReadyCallback() {
                    @Override
                    public void onReady() {
                        if(setupSignaling) {
                            ezRtcSession = ezRtcConnector. connectAsViewer(context, true, modeBroadcast, finalMyDBRoot, selectedRole);
                        }else{
                            ezRtcSession = ezRtcConnector. connectAsViewer(context, false, finalUserId, finalMyDBRoot, selectedRole);
                        }
                    }
                });
            }

            // Timeout of 20000 ms (20 s). The field is nulled before destroy() runs, so destroy()
            // skips its own cancel step; the connected callback and destroy() both cancel this
            // timer earlier.
            handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    handler = null;
                    if(EzRtcManager.iceServers != null) {
                        CrashReporter.reportKeyValue("GN_CCTV_ConnD_Trans", "Connect Trans Dialog Close", "Dlg Fail Connect!!! Ice=" + EzRtcManager.iceServers.size());
                    }else{
                        CrashReporter.reportKeyValue("GN_CCTV_ConnD_Trans", "Connect Trans Dialog Close", "Dlg Fail Connect!!! Ice=Null");
                    }
                    destroy(context);
                }
            }, 20000);

            new FirebaseReceiptWriter().observePremiumState(userId, new ValueEventListener(){
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    boolean isPremium = false;
                    // Only a stored value whose text is exactly "true" counts as premium; a
                    // missing node, "false" or "1" all lead to migrateSettings().
                    if (dataSnapshot.exists()) {
                        String value = dataSnapshot.getValue().toString();
                        if ((value != null) && ! value.isEmpty()) {
                            isPremium = value.equals("true");
                        }
                    }
                    if (!isPremium) {
                        IapManager. migrateSettings(context);
                    }
                }
                @Override
                public void onCancelled(DatabaseError databaseError) {}
            });
        }else{
            // 연결할 상대방이 없으면 종료 루틴
            destroy(context);
        }
    }

    /**
     * Teardown order matters: audio, receiver, speaker, the pending ICE callback and the timeout
     * are stopped first, so no late event can restart work during disposal.
     */
    public void destroy(Context context){
        CrashReporter.logField("GN_CCTV_ConnD_Trans", "Destroy()");

        if(ezRtcController != null) {
            ezRtcController.stop();
        }

        if(receiverHolder != null) {
            receiverHolder.unregister(context);
            receiverHolder = null;
        }

        if(ttsPlayer != null) {
            ttsPlayer.stop();
            ttsPlayer = null;
        }

        // Clearing this means an ICE fetch that finishes after destroy() finds no callback and
        // does not connect.
        pendingCallback = null;

        if(handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }

        if(ezRtcSession != null){
            // EzRTC 세션 해제
            ezRtcSession. dispose(new RtcSession.DestroyCallback() {
                @Override
                public void onDestroy() {
                    ezRtcSession = null;
                    instance = null;

                    EzRtcManager2.getInstance().release();

                    // running ends up equal to connectSuccess; for example, a connected session
                    // closed by Finish_Connect leaves running true, while a 20-second timeout
                    // before connecting leaves it false.
                    if(connectSuccess) {
                        running = true;
                    }else{
                        running = false;
                    }

                    // Resetting the gate to ready with a zero pending count lets the next
                    // connection attempt start from a clean state.
                    ConnectionGate. ready = true;
                    ConnectionGate. pendingCount = 0;

                    CrashReporter.logField("GN_CCTV_ConnD_Trans", "onDestroy(): EzRTC Destroy Completed");
                }
            });
        }else{
            CrashReporter.logField("GN_CCTV_ConnD_Trans", "Destroy():EzRTC Global is Null");

            EzRtcManager2.getInstance().release();

            // Without a session, cleanup runs synchronously here and also drops the connector,
            // which the session branch does not.
            this.ezRtcSession = null;
            this.ezRtcConnector = null;
            instance = null;

            if(connectSuccess) {
                running = true;
            }else{
                running = false;
            }

            ConnectionGate. ready = true;
            ConnectionGate. pendingCount = 0;
        }

        // 연결 종료 시 후속 작업 플래그 처리
        if(motionDetectionActive) {
            // If both flags are set, only motion detection launches, and prdMonitoringActive stays
            // true until a later destroy() reaches the else branch.
            MotionDetectionController. Launcher.launch(context);
            motionDetectionActive = false;
        }else if(prdMonitoringActive) {
            ReceiverManager.PhotoReportSender.sendPhotoReportNotification(context);
            prdMonitoringActive = false;
        }

        // The listener fires at most once and is then cleared, so it has to be set again for the
        // next session.
        if(destroyListener!= null) {
            destroyListener. onDestroyed();
            destroyListener = null;
        }
    }

    private interface ReadyCallback { void onReady(); }
    /**
     * Holds the connect step until the ICE servers arrive; it is fired at most once, cleared after
     * firing, and cleared by destroy().
     */
    private ReadyCallback pendingCallback;

    /**
     * Loads the startup configuration first, then ICE servers using the share preference and
     * premium state, and merges both lists before firing the pending connect step.
     */
    private void fetchIceThenCallback(Context context, final ReadyCallback callback) {
        this.pendingCallback = callback;
        new StartupConfigLoader(context). loadConfig(new StartupConfigLoader. ConfigCallback() {
            @Override
            public void onConfigLoaded(boolean success, final List<PeerConnection.IceServer> configServers) {
                        // The share preference defaults to false and also decides whether a failed
                        // fetch gets a second try.
                        boolean toUseShareIce = new AppPrefs(context). getBoolean("global_ice_share", false);
                new IceServerRepository(context).loadIceServers("CCTV Conn Dialog", toUseShareIce, IapManager. isPremium(), new IceServerRepository. IceResultCallback() {
                    @Override
                    public void onIceResult(boolean shareSuccess, List<PeerConnection.IceServer> iceServers) {
                        // On success the config servers and fetched servers are merged, then the
                        // pending connect runs once.
                        if ((shareSuccess)) {
                            new IceServerRepository(context). mergeIceServers(configServers, iceServers);
                            if (pendingCallback != null) {
                                pendingCallback.onReady();
                                pendingCallback = null;
                            }
                        } else {
                            CrashReporter.reportPairProblem("GN_CCTV_ConnD_Trans", "Transp CCTV, Get Ice", "Failed to get Ice");
                            // The retry happens only when sharing was not already used; otherwise
                            // the pending callback never fires and the 20-second timer ends the
                            // attempt through destroy().
                            if(!toUseShareIce){
                                new IceServerRepository(context).retryFromShare(IapManager. isPremium(), new IceServerRepository. IceCallback() {
                                    @Override
                                    public void onIceResult(boolean result, List<PeerConnection.IceServer> iceServers) {
                                        // The retry result flag is not checked, so whatever list
                                        // comes back is merged and the connect step still runs.
                                        new IceServerRepository(context).mergeIceServers(configServers, iceServers);
                                        if (pendingCallback != null) {
                                            pendingCallback.onReady();
                                            pendingCallback = null;
                                        }
                                    }
                                });
                            }
                        }
                    }
                });
            }
        });
    }

    // =================================================
    // BroadcastReceiver logic
    // =================================================
    /**
     * 연결 제어 브로드캐스트 수신.
     * 수신 액션: Finish_Connect(세션 종료), ACTION_TTS(음성 재생), DAB_RESTART_CAMMODE(카메라 모드 복귀)
     */
    class ConnectReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each recognized action is handled on its own: Finish_Connect tears down,
            // ACTION_CAMERA_ROTATE is ignored, ACTION_TTS speaks the "tts" extra, and
            // DAB_RESTART_CAMMODE restarts camera mode.
            if (intent.getAction().equals("Finish_Connect")) {
                // 연결 종료 요청
                CrashReporter.logField("GN_CCTV_ConnD_Trans", "BroadcastReceiver(): ACTION_CLOSE");
                destroy(context);
            }else if(intent.getAction().equals("ACTION_CAMERA_ROTATE")){
                // 화면 회전 액션은 여기서 처리하지 않는다
            }else if (intent.getAction().equals("ACTION_TTS")) {
                // TTS 음성 출력 요청
                CrashReporter.logField("GN_CCTV_ConnD_Trans", "BroadcastReceiver(): ACTION_TTS");
                String tts_text = intent.getStringExtra("tts");
                // A new speaker is created for each request and replaces the field after the
                // previous one is stopped.
                if (ttsPlayer != null) {
                    ttsPlayer.stop();
                }
                ttsPlayer = new TextSpeaker(context);
                ttsPlayer.speak(tts_text);
            }else if (intent.getAction().equals("DAB_RESTART_CAMMODE")) {
                CrashReporter.logField("GN_CCTV_ConnD_Trans", "BroadcastReceiver(): ACTION_RESTART_CAMMODE");
                // destroy() runs before the restart screen launches, so the session, receiver and
                // timer are released before camera mode starts again.
                destroy(context);
                Restart_CameraMode_Activity.Launcher.start(context);
            }
        }
    }
}
