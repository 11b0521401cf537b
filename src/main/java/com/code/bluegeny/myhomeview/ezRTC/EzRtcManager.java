/*
 * Drives the viewer side of a WebRTC camera connection: it sets up a shared RtcSession, sends the
 * connect request over Firebase or GCM signaling, and relays SDP and ICE candidates through
 * ConnectionGate. Each connect call passes the ConnectionGate.ready check, calls setupSession, and
 * sends its request from the OnSetupComplete callback, which setupSession runs synchronously at
 * its end. A single RtcEventListener built by createObserver turns peer-connection events into
 * signaling messages, progress-dialog text and finish/close broadcasts. Meanwhile startConnect
 * shows a progress dialog and arms a 25-second timeout; if it is not cancelled, the timeout
 * reports diagnostics, disposes the session and may ask MainActivity to offer a restart. The
 * static iceServers list and the connecting flag are shared by every instance.
 */
package com.code.bluegeny.myhomeview.ezRTC;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.widget.Toast;

import com.code.bluegeny.myhomeview.MainActivity;
import com.code.bluegeny.myhomeview.R;
import com.code.bluegeny.myhomeview.WifiLockState;
import com.code.bluegeny.myhomeview.activity.BroadcastRegistrar;
import com.code.bluegeny.myhomeview.activity.CCTV_Connect_Dialog_Activity;
import com.code.bluegeny.myhomeview.activity.CCTV_view_Activity;
import com.code.bluegeny.myhomeview.activity.RtcTransportManager;
import com.code.bluegeny.myhomeview.firebase.AnalyticsLogger;
import com.code.bluegeny.myhomeview.firebase.CrashReporter;
import com.code.bluegeny.myhomeview.firebase.DeviceUtils;
import com.code.bluegeny.myhomeview.firebase.model.DeviceProfile;
import com.code.bluegeny.myhomeview.firebase.database.UserDatabase;
import com.code.bluegeny.myhomeview.firebase.message.PremiumConnection;
import com.code.bluegeny.myhomeview.gcm.GcmMessageSender;
import com.code.bluegeny.myhomeview.localization.LocaleText;
import com.code.bluegeny.myhomeview.pin.PinStore;
import com.crashlytics.android.Crashlytics;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SessionDescription;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoTrack;

public class EzRtcManager {

    // ===== ICE servers =====
    public static List<PeerConnection.IceServer> iceServers =
            Collections.synchronizedList(new ArrayList<PeerConnection.IceServer>());

    // ===== Connection state =====
    private static boolean connecting = false;
    /**
     * True from the moment setProgressVisible(false, ...) shows the dialog until the timeout fires
     * or the dialog is dismissed through setProgressVisible(true, ...). release() does not reset
     * it.
     */
    public static boolean isConnecting() { return connecting; }

    // ===== Instance fields =====
    private RtcSession session;
    private ProgressDialog progressDialog;
    /**
     * Holds the name of the last signaling step reached; startConnect sets it to "START" and
     * onStatus overwrites it, so a timeout reports how far the connection got.
     */
    private String signalingStep = "NONE";
    private PeerConnectionBuilder mediaHelper;
    private DataChannelObserver dataChannelObserver;

    private RtcEventListener sessionObserver;

    private String deviceMac;
    private String userId;
    private String gcmRegId;
    /**
     * Holds the pending timeout runnable so that setProgressVisible(true, ...) can cancel it; it
     * is null when no timeout is armed.
     */
    private Handler handler;
    /**
     * The first local SDP produced after each setupSession; it blocks duplicate SDPs and is later
     * serialized and sent to the peer.
     */
    private SessionDescription localDescription;
    /**
     * Chooses the Firebase path over the plain GCM path in connectViaSignaling and goes into the
     * timeout diagnostics; each connect method overwrites it before its ready check.
     */
    private boolean connectionType = false;

    private OnConnectTimeout connectTimeoutCallback;
    private OnSetupComplete setupCallback;
    private OnLocalDescSet localDescCallback;
    private OnConnected connectedCallback;
    private OnClosed closedCallback;

    // ===== Public API =====

    public RtcSession getSession() {
        return session;
    }

    /**
     * Returns true only when a showing dialog was dismissed. Because it passes a null callback, it
     * also cancels the pending timeout and clears connectTimeoutCallback; with no dialog showing,
     * it does nothing and returns false.
     */
    public boolean closeConnectProgress(Context context) {

        boolean ret = false;
        if (progressDialog != null && progressDialog.isShowing()) {
            CrashReporter.logText("GN_EzRTC_Main", "close_connect_progress_dialog(): Run_ProgressDialog()");
            setProgressVisible(true, context, null);
            ret = true;
        }

        return ret;
    }

    /**
     * The context must be an Activity, because the timeout runnable casts it. The dialog is
     * created only once and reused until setProgressVisible(true, ...) or release() nulls it.
     */
    public void startConnect(String name, Context context, OnConnectTimeout callback) {

        if (progressDialog == null) {
            progressDialog = new ProgressDialog(context);
            progressDialog.setCanceledOnTouchOutside(false);
        }
        if (progressDialog != null) {
            progressDialog.setTitle(LocaleText.chooseByLanguage(context, name + " 에 연결", "Connect to " + name));
            progressDialog.setCancelable(false);
            progressDialog.setMessage(context.getString(R.string.EzRTC_class_1));
            // Reset before showing, so a timeout that fires before any onStatus event reports
            // "START" instead of the previous attempt's step.
            signalingStep = "START";
            setProgressVisible(false, context, callback);
        }
    }

    /**
     * The flag is inverted in use: false shows the dialog and arms the timeout, true cancels the
     * timeout and dismisses the dialog. The callback is stored in both cases, so a true call with
     * null clears any earlier timeout callback.
     */
    public void setProgressVisible(boolean visible, final Context context, OnConnectTimeout callback) {

        // Overwritten on every call, so only the callback from the most recent call can fire when
        // the timeout runs.
        connectTimeoutCallback = callback;

        if (!visible) {
            if (progressDialog != null) {

                progressDialog.show();
                connecting = true;

                // Created on the calling thread's looper, so this call must come from a thread
                // with a Looper, normally the UI thread.
                handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {


                         // The dialog is dismissed only while MainActivity is resumed and the
                         // Activity is not finishing. The rest of the failure handling below runs
                         // whether or not it was dismissed.
                         if(progressDialog != null && progressDialog.isShowing() &&
                                MainActivity.isResumed && !((Activity)context).isFinishing()) {

                            CrashReporter.logText("GN_EzRTC_Main", "Run_ProgressDialog(): PostDelayed=Dismiss Dialog");
                            progressDialog.dismiss();

                         }

                        connecting = false;

                        // Counts timeouts across instances; the restart broadcast further down
                        // reads its parity.
                        WifiLockState.timeoutCount++;

                        final String deviceMode = DeviceUtils.getDeviceName();
                        final String networkType = DeviceUtils.getNetworkType(context);

                        // Failure analytics and the database counter need a user id; a manager
                        // that never reached a connect call skips them.
                        if (userId != null) {

                            UserDatabase userDatabase = new UserDatabase();
                            userDatabase.incrementFailConnect(userId);

                            AnalyticsLogger.logCustomAttributes("FAIL_CCTV_CONNECT",
                                    new String[]{ "USER_ID", "FAIL_SIGNALING_CODE", "DEVICE_MODE", "NETWORK_TYPE", "CAMERA_MODE", "CAM_ICE"},
                                    new String[]{userId, signalingStep, deviceMode, networkType});
                        }

                        Toast.makeText(context, context.getString(R.string.EzRTC_class_4), Toast.LENGTH_LONG).show();

                        // One-shot: the callback is cleared after it runs, so it fires at most
                        // once per arming.
                        if (connectTimeoutCallback != null) {
                            connectTimeoutCallback.onConnectTimeout();
                            connectTimeoutCallback = null;
                        }

                        // 연결 실패 원인 Report
                        try {

                            // The catch below covers only the registration of this listener;
                            // onDataChange runs later, when the database answers, outside this
                            // try.
                            if (userId != null && deviceMac != null )
                            {
                                UserDatabase userDatabase = new UserDatabase();
                                userDatabase.listenDeviceById(userId, deviceMac, new ValueEventListener() {
                                    @Override
                                    public void onDataChange(DataSnapshot dataSnapshot) {
                                        if (dataSnapshot.exists()) {
                                            DeviceProfile deviceProfile = dataSnapshot.getValue(DeviceProfile.class);
                                            if (deviceProfile != null) {

                                                // The camera's own state as stored in the database:
                                                // whether it is in camera mode and how many ICE
                                                // servers it holds.
                                                boolean cameraMode = deviceProfile.Camera_mode;
                                                int totalIceServers = deviceProfile.TotalIceServers;

                                                if (iceServers == null) {

                                                    String debugData = "Viewer Fail Connect! Ice=" + iceServers.size() + " ConnType=" + connectionType + " CAM_CameraMode=" + cameraMode + " CAM_Ice=" + totalIceServers;
                                                    CrashReporter.reportKeyValue("GN_EzSig", "ProgressDialog_Dismiss", debugData);

                                                } else if (iceServers != null && !cameraMode) {

                                                    String debugData = "Viewer Fail Connect! Ice=" + iceServers.size() + " ConnType=" + connectionType + " CAM_CameraMode=" + cameraMode + " CAM_Ice=" + totalIceServers;
                                                    CrashReporter.reportKeyValueCopy("GN_EzSig", "ProgressDialog_Dismiss", debugData);

                                                } else if (iceServers != null && !connectionType) {

                                                    String debugData = "Viewer Fail Connect! Ice=" + iceServers.size() + " ConnType=" + connectionType + " CAM_CameraMode=" + cameraMode + " CAM_Ice=" + totalIceServers;
                                                    CrashReporter.reportPairEvent("GN_EzSig", "ProgressDialog_Dismiss", debugData);

                                                } else {

                                                    String debugData = "Viewer Fail Connect! ConnType=" + connectionType + " CAM_CameraMode=" + cameraMode + " CAM_Ice=" + totalIceServers;
                                                    CrashReporter.reportPairFault("GN_EzSig", "ProgressDialog_Dismiss", debugData);
                                                }

                                                // 게스트측 IceServer 개수가 0일때
                                                if (iceServers != null && iceServers.size() == 0) {
                                                    AnalyticsLogger.logCustomAttributes("FAIL_CCTV_REASON", new String[]{"VIEWER_DEVICE", "VIEWER_ZERO_ICE_UID"}, new String[]{"ZERO_ICE", userId});
                                                }

                                                // 주측이 연결되지 않았을때
                                                if (!connectionType) {
                                                    AnalyticsLogger.logCustomString("FAIL_CCTV_REASON", "CAMERA_DEVICE", "NOT ONLINE");
                                                }

                                                // 주측이 카메라 모드가 아닐때
                                                if (!cameraMode) {
                                                    AnalyticsLogger.logCustomString("FAIL_CCTV_REASON", "CAMERA_DEVICE", "NOT CAMERA_MODE");
                                                }

                                                // 주측 IceServer 개수가 0일때
                                                if (totalIceServers == 0) {
                                                    AnalyticsLogger.logCustomAttributes("FAIL_CCTV_REASON", new String[]{ "CAMERA_DEVICE", "CAMERA_ZERO_ICE_UID" }, new String[]{ "ZERO_ICE", userId });
                                                }

                                                // 주측 IceServer 개수가 게스트측보다 많을때
                                                if (totalIceServers > iceServers.size()) {
                                                    AnalyticsLogger.logCustomAttributes("FAIL_CCTV_REASON", new String[]{ "CAMERA_DEVICE", "CAMERA_MORE_ICE_UID" }, new String[]{ "MORE_ICE", userId });
                                                }

                                                // 주측 IceServer 개수가 게스트측보다 적을때
                                                if (totalIceServers < iceServers.size()) {
                                                    AnalyticsLogger.logCustomAttributes("FAIL_CCTV_REASON", new String[]{ "CAMERA_DEVICE", "CAMERA_LESS_ICE_UID" }, new String[]{ "LESS_ICE", userId });
                                                }

                                                // 주측 IceServer 개수가 일치하고 연결이 되었을때
                                                if (iceServers.size() > 0 && iceServers.size() == totalIceServers && cameraMode && connectionType) {
                                                    AnalyticsLogger.logCustomString("FAIL_CCTV_REASON", "CAMERA_DEVICE", "ALL_OK");
                                                    AnalyticsLogger.logCustomString("FAIL_CCTV_REASON", "VIEWER_DEVICE", "ALL_OK");
                                                }
                                            }
                                        }
                                    }
                                    @Override
                                    public void onCancelled(DatabaseError databaseError) {
                                    }
                                });

                            }
                        }
                        catch (Exception ex) {

                            CrashReporter.logJson("GN_EzRTC_Main", "Fail to connect and report reason", ex.getMessage());
                            CrashReporter.recordException(ex);
                        }

                        // 연결 실패: 세션을 정리하고, 두 번에 한 번 MAIN 에서 CCTV 를 재 시작 할 대화창 보여줌
                        if(session != null ) {

                            CrashReporter.logField("GN_EzRTC_Main", "Run_ProgressDialog(): Destroy EzRTC()");

                            // Clears both signaling entries for this user, keyed by client id and
                            // by session tag (the device MAC), so stale offers or candidates are
                            // not read on the next attempt.
                            ConnectionGate.clearSignal(userId, session.getClientId());
                            ConnectionGate.clearSignal(userId, session.getSessionTag());

                            PremiumConnection premiumConnection = new PremiumConnection();
                            // Clears the stored connect state for this device before the session
                            // is torn down.
                            premiumConnection.clearConnectState(context, deviceMac);

                            // The session is disposed here. The session field, the singleton
                            // release and the restart broadcast all wait until the session reports
                            // its own destruction through this callback.
                            session.dispose(new RtcSession.DestroyCallback() {
                                @Override
                                public void onDestroy() {
                                    session = null;
                                    EzRtcManager2.getInstance().release();

                                    CrashReporter.logField("GN_EzRTC_Main", "Run_ProgressDialog(): Destroy EzRTC(): Destroyed Completed!");

                                    // Sends on every second timeout. If the count was 0 before the
                                    // first timeout, the first leaves 1 and sends nothing, and the
                                    // second leaves 2 and sends the broadcast with the device MAC
                                    // and GCM id.
                                    if (WifiLockState.timeoutCount % 2 == 0) {
                                        Intent intent = new Intent("MAIN_SHOW_RESTART_CCTV_DIALOG");
                                        intent.putExtra("CONN_MACADDRESS", deviceMac);
                                        intent.putExtra("TO_GCM_REGID", gcmRegId);
                                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                                    }
                                }
                            });
                        }
                    }
                }, 25000);
            }
        } else {
            // Cancel path: removing all callbacks with a null token drops the pending timeout, so
            // a connection that succeeded is not reported as failed.
            if (handler != null) {
                CrashReporter.logField("GN_EzRTC_Main", "Run_ProgressDialog(): removeCallbacksAndMessages");
                handler.removeCallbacksAndMessages(null);
                handler = null;
            }
            // connecting is cleared only when a showing dialog is dismissed here, and the dialog
            // is nulled, so the next startConnect builds a new one.
            if (progressDialog != null && progressDialog.isShowing()) {
                CrashReporter.logField("GN_EzRTC_Main", "Run_ProgressDialog(): Dismiss ProgressDialog()");
                progressDialog.dismiss();
                progressDialog = null;
                connecting = false;
            }
        }
    }

    /**
     * Setup RTC session - shared by initiator and responder paths.
     */
    private boolean setupSession(final Context context, String userId, final String clientId, final String deviceMac,
            boolean isInitiator, OnSetupComplete callback) {

        // setupSession calls this callback synchronously at its end and then clears it, so each
        // setup runs it once.
        setupCallback = callback;

        // The session is owned by the EzRtcManager2 singleton and reused across setups; a new one
        // is created and registered only when none exists.
        session = EzRtcManager2.getInstance().getSession();
        if(session == null )
        {
            session = new RtcSession();
            EzRtcManager2.getInstance().setSession(session);
        }

        session.isInitiator = isInitiator;
        // An initiator starts with no remote description; a responder's remote description counts
        // as already set, so it is true when isInitiator is false.
        session.remoteDescriptionSet = !isInitiator;
        session.drainStarted = false;

        // The message handler is attached only once per session and kept across setups.
        if ( session.getEventListener() == null )
        {
            MessageHandler messageHandler = new MessageHandler();
            session.setEventListener(messageHandler);
        }

        session.setChannelId(userId);
        session.setClientId(clientId);
        session.setSessionTag(deviceMac);

        // The listener is created only on the first setup of this manager, so its captured context
        // stays the one from that call until release() clears it.
        createObserver(context);
        session.setSessionEvents(sessionObserver);
        // Clearing this lets onLocalDescription accept the first SDP of the new setup.
        localDescription = null;

        // Each setup starts a fresh candidate queue. drainCandidates() sets it to null once
        // drained.
        session.queuedRemoteCandidates = new LinkedList<IceCandidate>();
        // The session's server list is rebuilt from the static list every time, so servers from an
        // earlier setup do not pile up.
        session.iceServers.clear();

        mediaHelper = new PeerConnectionBuilder(session);
        final CallSettings callSettings = mediaHelper.createPeerParam(context);

        // Reported before ICE servers are copied, so a timeout during this step shows
        // iceServerlistGathering.
        session.getSessionEvents().onStatus(ConnectionEvent.iceServerlistGathering);
        if(iceServers != null && iceServers.size() > 0) {
            CrashReporter.logField("GN_EzSig", "GetTSrv Size=" + iceServers.size());
            for (int cnt = 0; cnt < iceServers.size(); cnt++) {
                session.iceServers.add(iceServers.get(cnt));
            }
        }
        else if(isInitiator) {
            AnalyticsLogger.logCustomString("VIEWER_ZERO_ICE", "USER_ID", userId);
            Toast.makeText(context, LocaleText.chooseByLanguage(context, "예기치 못한 문제가 발생하였습니다. 앱을 다시 실행 해보시기 바랍니다.", "Unexpected problem occurs, please start application again."), Toast.LENGTH_SHORT).show();
        }

        final PeerConnectionFactory peerConnectionFactory =
                mediaHelper.createPeerFactory(context, callSettings);
        // A capturer is created only when the call settings enable video; otherwise null is passed
        // on to createPeerConnection.
        final VideoCapturer videoCapturer =
                callSettings.isVideoEnabled() ? mediaHelper.createVideoCapturer(callSettings) : null;

        mediaHelper.setupMediaConstraints(callSettings);
        mediaHelper.createPeerConnection(callSettings, peerConnectionFactory, videoCapturer);

        if (setupCallback != null) {
            setupCallback.onSetupComplete();
            setupCallback = null;
        }

        // Always returns true; failures inside the builder calls are not turned into a false
        // result here.
        return true;
    }

    /**
     * Request connection via Firebase or GCM signaling
     */
    public boolean connectViaSignaling(final Context context, final boolean retry, final String userId, final String clientId,
                                       final String deviceMac, final String gcmRegId, final String macAddress, final boolean connectionType) {

        // Stored before the ready check, so even a rejected call changes the value that a later
        // timeout reports.
        this.connectionType = connectionType;

        // When the gate is not ready, the attempt is refused and the user is asked to retry. If
        // pendingCount started at 0, the third refused call (1, 2, 3) is the first to clear this
        // user's signal entry for the device and log an exception.
        if (!ConnectionGate.ready) {

            ConnectionGate.pendingCount++;
            if (ConnectionGate.pendingCount > 2) {

                ConnectionGate.clearSignal(userId, deviceMac);

                if (Fabric.isInitialized()) {
                    Crashlytics.logException(new Exception("Check Removed SignalValue > 2"));
                }
            }

            Toast.makeText(context, R.string.try_again, Toast.LENGTH_SHORT).show();
            // Refusing the attempt also dismisses any progress dialog and cancels its timeout.
            closeConnectProgress(context);
            return false;
        }

        this.deviceMac = deviceMac;
        this.userId = userId;
        this.gcmRegId = gcmRegId;

        // In retry mode the gate is keyed by the user id; otherwise its session id is cleared.
        ConnectionGate.sessionMode = retry;
        if (retry) {
            ConnectionGate.sessionId = userId;
        } else {
            ConnectionGate.sessionId = null;
        }

        // Runs as initiator. The signal listener is registered inside the callback, after the peer
        // connection exists, and only then is the connect request sent, so replies have a
        // connection to go to.
        setupSession(context, userId, clientId, deviceMac, true, new OnSetupComplete() {
            @Override
            public void onSetupComplete() {

                CrashReporter.logField("GN_EzSig", "Set Signaling FB_Listener");
                ConnectionGate.registerSignal(userId, clientId);

                PinStore pinStore = new PinStore(context);
                // The pin for this device is looked up by MAC, with a literal default passed as
                // the second argument.
                String pin = pinStore.getDevicePin(deviceMac, "1234");

                // Retries always use the flagged GCM request, whatever connectionType says.
                if (retry) {

                    CrashReporter.logField("GN_EzSig", "Connect == Slow Conn3");

                    GcmMessageSender gcmMessageSender = new GcmMessageSender(context);
                    gcmMessageSender.sendRtcConnectFlagged(context, gcmRegId, clientId, pin, macAddress);

                } else {

                    // connectionType true sends a wake-up to the camera's GCM id and then the
                    // connect request through PremiumConnection, carrying this device's own GCM id
                    // from preferences. In this branch retry is false, so String.valueOf(retry) is
                    // always "false".
                    if (connectionType) {

                        CrashReporter.logField("GN_EzSig", "Connect == Using FB");

                        final String regId = PreferenceManager.getDefaultSharedPreferences(context).getString(context.getString(R.string.GCM_Register_ID), null);

                        GcmMessageSender gcmMessageSender = new GcmMessageSender(context);
                        gcmMessageSender.sendDozeWakeUp(context, gcmRegId, pin);

                        PremiumConnection premiumConnection = new PremiumConnection();
                        premiumConnection.sendCctvConnect(context, regId, deviceMac, pin, macAddress, String.valueOf(retry));

                    } else {

                        CrashReporter.logField("GN_EzSig", "Connect == Using GCM");

                        GcmMessageSender rtcSender = new GcmMessageSender(context);
                        rtcSender.sendRtcConnect(context, gcmRegId, clientId, pin, macAddress);
                    }
                }
            }
        });

        // Returns true once setup has run and the request is sent; only the ready check returns
        // false.
        return true;
    }

    /**
     * Request connection via GCM Thunder
     */
    public boolean connectViaGcmThunder(final Context context, final boolean retry, final String userId, final String clientId,
                                        final String deviceMac, final String gcmRegId, final String macAddress, final boolean connectionType) {

        // Same gate, field updates and setup as connectViaSignaling; only the message sent after
        // setup differs.
        this.connectionType = connectionType;

        if (!ConnectionGate.ready) {

            ConnectionGate.pendingCount++;
            if (ConnectionGate.pendingCount > 2) {

                ConnectionGate.clearSignal(userId, deviceMac);

                if (Fabric.isInitialized()) {
                    Crashlytics.logException(new Exception("Check Removed SignalValue > 2"));
                }
            }

            Toast.makeText(context, R.string.try_again, Toast.LENGTH_SHORT).show();
            closeConnectProgress(context);
            return false;
        }

        this.deviceMac = deviceMac;
        this.userId = userId;
        this.gcmRegId = gcmRegId;

        ConnectionGate.sessionMode = retry;
        if (retry) {
            ConnectionGate.sessionId = userId;
        } else {
            ConnectionGate.sessionId = null;
        }

        setupSession(context, userId, clientId, deviceMac, true, new OnSetupComplete() {
            @Override
            public void onSetupComplete() {

                CrashReporter.logField("GN_EzSig", "Set Signaling FB_Listener");
                ConnectionGate.registerSignal(userId, clientId);

                PinStore pinStore = new PinStore(context);
                String pin = pinStore.getDevicePin(deviceMac, "1234");

                // On a retry, only the signal listener is registered and no request is sent; the
                // peer connection waits for signals from the other side.
                if (!retry) {

                    CrashReporter.logField("GN_EzSig", "Connect == Using GCM Thunder");

                    GcmMessageSender rtcSender = new GcmMessageSender(context);
                    rtcSender.sendThunderConnect(context, gcmRegId, clientId, pin, macAddress);
                }
            }
        });

        return true;
    }

    /**
     * A variant of the initiator flow with the same ready check and setup, which always sends the
     * flagged GCM request. deviceEmail is passed where the other paths pass the pin, and retry
     * only affects the gate mode, not which message is sent.
     */
    public boolean StartConnectCctv(final String deviceEmail, final Context context, final boolean retry, final String userId, final String clientId,
                               final String deviceMac, final String gcmRegId, final String macAddress, final boolean connectionType) {

        this.connectionType = connectionType;

        if (!ConnectionGate.ready) {

            ConnectionGate.pendingCount++;
            if (ConnectionGate.pendingCount > 2) {

                ConnectionGate.clearSignal(userId, deviceMac);

                if (Fabric.isInitialized()) {
                    Crashlytics.logException(new Exception("Check Removed SignalValue > 2"));
                }
            }

            Toast.makeText(context, R.string.try_again, Toast.LENGTH_SHORT).show();
            closeConnectProgress(context);
            return false;
        }

        this.deviceMac = deviceMac;
        this.userId = userId;
        this.gcmRegId = gcmRegId;

        ConnectionGate.sessionMode = retry;
        if (retry) {
            ConnectionGate.sessionId = userId;
        } else {
            ConnectionGate.sessionId = null;
        }

        setupSession(context, userId, clientId, deviceMac, true, new OnSetupComplete() {
            @Override
            public void onSetupComplete() {

                CrashReporter.logField("GN_EzSig", "Set Signaling FB_Listener");
                ConnectionGate.registerSignal(userId, clientId);

                CrashReporter.logField("GN_EzSig", "Connect == Share Device");

                GcmMessageSender gcmMessageSender = new GcmMessageSender(context);
                gcmMessageSender.sendRtcConnectFlagged(context, gcmRegId, clientId, deviceEmail, macAddress);
            }
        });

        return true;
    }

    /**
     * Prepare the answering session and run the "init" command
     */
    public RtcSession connectAsViewer(final Context context, final boolean retry, final String userId, final String clientId, final String deviceMac) {

        this.deviceMac = deviceMac;
        this.userId = userId;

        ConnectionGate.sessionMode = retry;
        if (retry) {
            ConnectionGate.sessionId = userId;
        } else {
            ConnectionGate.sessionId = null;
        }

        // Registered before setupSession, so signals for this client id can arrive while the peer
        // connection is still being built.
        ConnectionGate.registerSignal(userId, clientId);

        setupSession(context, userId, clientId, deviceMac, false, new OnSetupComplete() {
            @Override
            public void onSetupComplete() {

                // The "init" command is looked up in the session's command map and run with a null
                // argument. A missing entry would throw a NullPointerException, which this catch
                // does not cover; the catch handles only JSONException.
                try {
                    SignalingCommands.SignalingCommand initCommand =
                            (SignalingCommands.SignalingCommand) session.getCommands().getCommandMap().get("init");

                    initCommand.execute(null);

                } catch (JSONException e) {
                    CrashReporter.recordException(e);
                    e.printStackTrace();
                }
            }
        });

        // setupSession runs the callback before it returns, so the returned session is the one
        // just set up, with its init command already run.
        return session;
    }

    /** Adds the queued remote ICE candidates to the peer connection. */
    private void drainCandidates() {

        if (session.queuedRemoteCandidates != null) {
            // drainStarted is true only while the loop runs; setupSession resets it to false for
            // each new setup.
            session.drainStarted = true;
            CrashReporter.logField("GN_EzSig", "drainCandidates(): START drain " + session.queuedRemoteCandidates.size() + " remote candidates");

            for (IceCandidate candidate : session.queuedRemoteCandidates) {
                session.getPeerConnection().addIceCandidate(candidate);
            }

            session.queuedRemoteCandidates = null;
            session.drainStarted = false;
            CrashReporter.logField("GN_EzSig", "drainCandidates(): END");
        }
    }

    // ===== RtcEventListener factory =====

    private void createObserver(final Context context) {

        if (sessionObserver == null) {
            sessionObserver = new RtcEventListener() {

                @Override
                public void onStatus(ConnectionEvent status) {
                    // The initiator records each step in signalingStep for the timeout report and
                    // updates the dialog text on the UI thread; the answering side handles only
                    // createFail and setFail. The context must be an Activity for runOnUiThread.
                    if (session.isInitiator) {
                        if (status == ConnectionEvent.iceServerlistGathering) {
                            signalingStep = ConnectionEvent.iceServerlistGathering.toString();
                            CrashReporter.logText("GN_EzSig", "onSignalingChange():iceServerlistGathering");
                        } else if (status == ConnectionEvent.createSuccess) {
                            signalingStep = ConnectionEvent.createSuccess.toString();
                            CrashReporter.logText("GN_EzSig", "onSignalingChange():createSuccess");
                        }
                        // A separate if from the chain above, but statuses are exclusive, so one
                        // event still takes only one branch.
                        if (status == ConnectionEvent.setSuccessLocal) {
                            signalingStep = ConnectionEvent.setSuccessLocal.toString();
                            CrashReporter.logText("GN_EzSig", "onSignalingChange():setSuccessLocal");
                            ((Activity) context).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    if (progressDialog != null && progressDialog.isShowing()) {
                                        progressDialog.setMessage(LocaleText.chooseByLanguage(context, "연결중.", "Connecting."));
                                    }
                                    // Fires the one-shot local-description callback on the UI
                                    // thread once the local SDP has been applied.
                                    notifyLocalDescSet();
                                }
                            });
                        } else if (status == ConnectionEvent.setSuccessRemote) {
                            signalingStep = ConnectionEvent.setSuccessRemote.toString();
                            CrashReporter.logText("GN_EzSig", "onSignalingChange():setSuccessRemote");
                            ((Activity) context).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (progressDialog != null && progressDialog.isShowing()) {
                                        progressDialog.setMessage(LocaleText.chooseByLanguage(context, "연결중..", "Connecting.."));
                                    }
                                }
                            });
                        } else if (status == ConnectionEvent.iceCandidateGathering) {
                            signalingStep = ConnectionEvent.iceCandidateGathering.toString();
                            CrashReporter.logText("GN_EzSig", "onSignalingChange():iceCandidateGathering");
                        } else if (status == ConnectionEvent.iceCandidateGatheringComplete) {
                            signalingStep = ConnectionEvent.iceCandidateGatheringComplete.toString();
                            CrashReporter.logText("GN_EzSig", "onSignalingChange():iceCandidateGatheringComplete");
                        } else if (status == ConnectionEvent.checking) {
                            signalingStep = ConnectionEvent.checking.toString();
                            CrashReporter.logText("GN_EzSig", "onSignalingChange():checking");
                        } else if (status == ConnectionEvent.connected) {
                            signalingStep = ConnectionEvent.connected.toString();
                            CrashReporter.logText("GN_EzSig", "onSignalingChange():connected");
                            ((Activity) context).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (progressDialog != null && progressDialog.isShowing()) {
                                        progressDialog.setMessage(LocaleText.chooseByLanguage(context, "연결 완료!!", "SUCCESS!!"));
                                    }
                                }
                            });
                        }

                    } else {

                        // On the answering side a failed create or set ends the connect screen,
                        // but only if the connect dialog activity or the transport manager reports
                        // it is running.
                        if (status == ConnectionEvent.createFail) {
                            signalingStep = ConnectionEvent.createFail.toString();
                            CrashReporter.logText("GN_EzSig", "onSignalingChange():createFail");
                            CrashReporter.reportKeyValue("GN_EzSig", "onSignalingChange", "createFail: close CCTV dlg if shown");
                            if (CCTV_Connect_Dialog_Activity.isRunning() || RtcTransportManager.isRunning()) {
                                BroadcastRegistrar.BroadcastSender.sendFinishConnect(context);
                            }
                        }

                        if (status == ConnectionEvent.setFail) {
                            CrashReporter.logText("GN_EzSig", "onSignalingChange():setFail");
                            CrashReporter.reportKeyValue("GN_EzSig", "onSignalingChange", "setFail: close CCTV dlg if shown");
                            signalingStep = ConnectionEvent.setFail.toString();
                            if (CCTV_Connect_Dialog_Activity.isRunning() || RtcTransportManager.isRunning()) {
                                BroadcastRegistrar.BroadcastSender.sendFinishConnect(context);
                            }
                        }
                    }
                }

                @Override
                public void onLocalDescription(SessionDescription sdp) {
                    CrashReporter.logText("GN_EzSig", "SdpObserver[ onCreateSuccess() ]: PeerConnection.setLocalDescription");
                    // Only the first SDP after each setup is used; later ones are logged and
                    // dropped, so the description sent to the peer matches the one applied
                    // locally.
                    if (localDescription != null) {
                        CrashReporter.logText("GN_EzSig", "Multiple SDP create");
                        return;
                    }

                    String str = sdp.description;

                    // The SDP text is rewritten to prefer the codec set in the session's options;
                    // any other codec value leaves the text unchanged.
                    if (session.getRtcOptions().videoCodec == CallSettings.VideoCodec.H264) {
                        str = SdpMunger.preferCodec(str, "H264", false);
                    } else if (session.getRtcOptions().videoCodec == CallSettings.VideoCodec.VP9) {
                        str = SdpMunger.preferCodec(str, "VP9", false);
                    } else if (session.getRtcOptions().videoCodec == CallSettings.VideoCodec.VP8) {
                        str = SdpMunger.preferCodec(str, "VP8", false);
                    }

                    SessionDescription sessionDescription = new SessionDescription(sdp.type, str);
                    localDescription = sessionDescription;

                    // The rewritten description is applied and kept in localDescription, so the
                    // text sent to the peer later is the same munged text.
                    session.getPeerConnection().setLocalDescription(session.getSdpObserver(), sessionDescription);
                }

                @Override
                public void onDisconnected() {
                    // Serializes the stored local description as {type, sdp} and sends it through
                    // ConnectionGate under its canonical type. It relies on onLocalDescription
                    // having stored localDescription first.
                    try {
                        JSONObject payload = new JSONObject();
                        payload.put("type", localDescription.type.canonicalForm());
                        payload.put("sdp", localDescription.description);
                        CrashReporter.logText("GN_EzSig", "SdpObserver[ LocalSuccess_offerer() ]: Local SDP set successfully for offerer");
                        ConnectionGate.sendSignal(userId, deviceMac, localDescription.type.canonicalForm(), payload);
                    } catch (JSONException e) {
                        CrashReporter.recordException(e);
                        e.printStackTrace();
                    }
                }

                @Override
                public void onClose() {
                    CrashReporter.logText("GN_EzSig", "SdpObserver[ RemoteSuccess_Offerer() ]: Remote SDP set successfully for offerer -> drainCandidates");
                    // Remote SDP is now applied, so queued remote candidates can be added to the
                    // peer connection.
                    drainCandidates();
                }

                @Override
                public void onOpen() {
                    try {
                        JSONObject payload = new JSONObject();
                        payload.put("type", localDescription.type.canonicalForm());
                        payload.put("sdp", localDescription.description);
                        CrashReporter.logText("GN_EzSig", "SdpObserver[ SetLocalSuccess_Answerer() ]: Local SDP set successfully for Answerer -> drainCadidates");
                        // Candidates are drained before the answer is sent, so queued ones reach
                        // the connection before the peer reacts to the answer.
                        drainCandidates();
                        ConnectionGate.sendSignal(userId, deviceMac, localDescription.type.canonicalForm(), payload);

                    } catch (JSONException e) {
                        CrashReporter.recordException(e);
                        e.printStackTrace();
                    }
                }

                @Override
                public void onPause() {
                    CrashReporter.logText("GN_EzSig", "SdpObserver[ RemoteSuccess_Answerer() ]: Remote SDP set successfully for Answerer");
                }

                @Override
                public void onMessage(String message) {
                    // A null message is ignored; any other is logged and reported under
                    // onPeerConnectionError().
                    if (message != null) {
                        CrashReporter.logText("GN_EzSig", "SdpObserver[ onPeerConnectionError() ]: " + message);
                        CrashReporter.reportKeyValue("GN_EzRTC_Main", "onPeerConnectionError()", message);
                    }
                }

                @Override
                public void onIceCandidate(IceCandidate candidate) {
                    // Each local candidate is sent as its own "candidate" signal, with label =
                    // m-line index, id = mid and candidate = the SDP line.
                    try {
                        JSONObject payload = new JSONObject();
                        payload.put("label", candidate.sdpMLineIndex);
                        payload.put("id", candidate.sdpMid);
                        payload.put("candidate", candidate.sdp);

                        ConnectionGate.sendSignal(userId, deviceMac, "candidate", payload);

                    } catch (JSONException e) {
                        CrashReporter.recordException(e);
                        e.printStackTrace();
                    }

                }

                @Override
                public void onIceConnectionChange(PeerConnection.IceConnectionState state) {
                    CrashReporter.logText("GN_EzSig", "SdpObserver[ peer_onIceConnectionChange() ]: " + state);

                    // CONNECTED fires the one-shot connected callback. DISCONNECTED and FAILED
                    // close the connect dialog and the CCTV view when they are active, and CLOSED
                    // fires the closed callback.
                    if (state == PeerConnection.IceConnectionState.CONNECTED) {
                        notifyConnected();

                    } else if (state == PeerConnection.IceConnectionState.DISCONNECTED) {

                        CrashReporter.logText("GN_EzSig", "peer_onIceConnectionChange = DISCONNECT: close CCTV Act dlg if shown");

                        if (CCTV_Connect_Dialog_Activity.isRunning() || RtcTransportManager.isRunning()) {
                            BroadcastRegistrar.BroadcastSender.sendFinishConnect(context);
                        }

                        if (CCTV_view_Activity.isActivityActive()) {
                            Intent i = new Intent("Activity_CLOSE");
                            LocalBroadcastManager.getInstance(context).sendBroadcast(i);
                        }

                    } else if (state == PeerConnection.IceConnectionState.FAILED) {

                        CrashReporter.reportKeyValue("GN_EzSig", "peer_onIceConnectionChange()", "FAILED: close CCTV Act dlg if shown");

                        if (CCTV_Connect_Dialog_Activity.isRunning() || RtcTransportManager.isRunning()) {
                            BroadcastRegistrar.BroadcastSender.sendFinishConnect(context);
                        }

                        if (CCTV_view_Activity.isActivityActive()) {
                            Intent i = new Intent("Activity_CLOSE");
                            LocalBroadcastManager.getInstance(context).sendBroadcast(i);
                        }


                        // Only while a connect attempt is still running does FAILED also close the
                        // progress bar and, when MainActivity is resumed, show a retry message;
                        // the context must then be a MainActivity.
                        if (EzRtcManager.isConnecting()) {

                            final String connMode = "Failed";
                            CrashReporter.reportKeyValue("GN_EzRTC_Main", "PeerConnection State", connMode);

                            com.code.bluegeny.myhomeview.broadcast.BroadcastRegistrar.BroadcastSender.sendCloseRtcProgbar(context);

                            if (MainActivity.isResumed) {
                                ((MainActivity) context).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(context, LocaleText.chooseByLanguage(context, "잠시후 다시 시도해보세요!", "Try connect again in few minutes!"), Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        }
                    } else if (state == PeerConnection.IceConnectionState.CLOSED) {
                        notifyClosed();
                    }
                }

                // The remote stream: PeerObserver.onAddStream reports it as onRemoveStream.
                @Override
                public void onRemoveStream(MediaStream stream) {
                    session.setRemoteStream(stream);
                    CrashReporter.logText("GN_EzSig", "SdpObserver[ onAddRemoteStream() ]");

                    if (session.getPeerConnection() != null) {

                        // Tracks are attached only when the stream has at most one audio and one
                        // video track. Example: one video and no audio → only the video track is
                        // stored and enabled; two video tracks → nothing is attached.
                        if ((stream.audioTracks.size() <= 1) && (stream.videoTracks.size() <= 1)) {

                            if (stream.videoTracks.size() == 1) {
                                session.setRemoteVideoTrack(stream.videoTracks.get(0));
                                session.getRemoteVideoTrack().setEnabled(true);
                            }

                            if (stream.audioTracks.size() == 1) {
                                session.setRemoteAudioTrack(stream.audioTracks.get(0));
                                session.getRemoteAudioTrack().setEnabled(true);
                            }
                        }
                    }
                }

                @Override
                public void onResume() {
                    CrashReporter.logText("GN_EzSig", "SdpObserver[ onRemoveRemoteStream() ]");
                    // Clears the remote video track held by the session; the remote audio track
                    // and stream are left as they are.
                    session.setRemoteVideoTrack((VideoTrack) null);
                }

                @Override
                public void onDataChannel(DataChannel dataChannel) {
                    // Channels are observed only when the options enable data channels; one
                    // observer is shared by every channel and kept until release().
                    if (session.getRtcOptions().isDataChannelEnabled()) {
                        if (dataChannelObserver == null) {
                            dataChannelObserver = new DataChannelObserver(session.getSessionEvents());
                        }
                        dataChannel.registerObserver(dataChannelObserver);
                    }
                }

                @Override
                public void onError(final String error) {
                    // Posted to the main looper, so handleMessage runs on the UI thread whatever
                    // thread reported the error.
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            session.getEventListener().handleMessage(context, error, session);
                        }
                    });
                }

                // The local stream (PeerConnectionBuilder.createPeerConnection).
                @Override
                public void onAddStream(MediaStream mediaStream) {
                    CrashReporter.logText("GN_EzSig", "onAddLocalStream");
                }

                @Override
                public void onConnected() {
                    CrashReporter.logText("GN_EzSig", "createEzRTCObserverInstance(): onCameraFirstFrameAvailable()");
                }

            };
        }
    }

    // ===== Lifecycle =====

    public void release() {
        // Dismisses and drops the dialog, detaches the media observer, tears down session state
        // and the data-channel observer, and clears the listener, so the next setup builds new
        // ones. The static iceServers and connecting, and any armed timeout handler, are left as
        // they are.
        CrashReporter.logField("GN_EzRTC_Main", "onDestroy()");

        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            progressDialog = null;
        }

        if (session != null) {
            if (session.getMediaObserver() != null) {
                session.getMediaObserver().detach();
            }
            // The session's variables are torn down here directly, without the dispose callback
            // the timeout path uses.
            session.destroyAllVariables();
            session = null;
        }

        if(dataChannelObserver != null ) {
            dataChannelObserver.stop();
            dataChannelObserver = null;
        }

        if(sessionObserver != null){
            sessionObserver = null;
        }

        mediaHelper = null;
        localDescription = null;
    }

    // ===== Callback interfaces =====

    /** Callback for connection timeout */
    public interface OnConnectTimeout {

        /**
         * Called at most once per arming, from the timeout runnable on the handler's thread.
         */
        void onConnectTimeout();
    }

    /** Callback for setupSession completion */
    private interface OnSetupComplete {

        /**
         * Run synchronously by setupSession after the peer connection is created.
         */
        void onSetupComplete();
    }

    /** Callback for local SDP set */
    public interface OnLocalDescSet {

        void onLocalDescSet();
    }

    /** Callback for ICE connected */
    public interface OnConnected {

        void onConnected();
    }

    /** Callback for ICE closed */
    public interface OnClosed {

        void onClosed();
    }

    /** Register callback for ICE connected */
    public void setConnectedCallback(OnConnected callback) {

        // Kept until the next ICE CONNECTED event, then cleared after it runs; register it again
        // for each attempt.
        this.connectedCallback = callback;
    }

    /** Register callback for ICE closed */
    public void setClosedCallback(OnClosed callback) {

        // Kept until the next ICE CLOSED event, then cleared after it runs.
        this.closedCallback = callback;
    }

    /**
     * One-shot: the callback is cleared after it runs, so a second setSuccessLocal event does
     * nothing.
     */
    private void notifyLocalDescSet() {

        if (localDescCallback != null) {
            localDescCallback.onLocalDescSet();
            localDescCallback = null;
        }
    }

    /**
     * One-shot: cleared after it runs, so repeated CONNECTED events fire the callback only once
     * per registration.
     */
    private void notifyConnected() {

        if (connectedCallback != null) {
            connectedCallback.onConnected();
            connectedCallback = null;
        }
    }

    /**
     * One-shot like notifyConnected, so the callback is cleared after its first CLOSED event.
     */
    private void notifyClosed() {

        if (closedCallback != null) {
            closedCallback.onClosed();
            closedCallback = null;
        }
    }
}
