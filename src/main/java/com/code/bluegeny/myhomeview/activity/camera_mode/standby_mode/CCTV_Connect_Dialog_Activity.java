/*
 * Shows a full-screen, lock-screen-capable screen while the camera side opens a WebRTC link to the
 * peer whose address arrives in the launching intent. readIntent passes uid, share flag and
 * address to startWebRtcConnect. That method wires connected, closed and error listeners onto a
 * WebRtcConnector. It connects at once when the shared ICE list has entries, otherwise after
 * loadIce stores a new one. A 25-second handler finishes the screen unless the connected or closed
 * listener cancels it first. An inner receiver reacts to close, rotate, speech and restart
 * broadcasts. The static alive and connected flags are set here and read through isAlive;
 * onDestroy releases every helper.
 */
package com.code.bluegeny.myhomeview.activity.camera_mode.standby_mode;

import remote.ApiResponse;
import remote.ResultCallback;

import screen.ScreenHelper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BaseBundle;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.code.bluegeny.myhomeview.activity.camera_mode.restart_camera_mode.Restart_CameraMode_Activity;
import com.google.firebase.database.DataSnapshot;

import res.LayoutIds;
import res.StringIds;

import monitor.MotionMonitor;

import util.AppLog;
import util.Analytics;
import util.AppUtils;
import util.ErrorLog;
import util.SettingsStore;
import util.UserPrefs;

import data.CameraDataRepo;
import data.GlobalDataLoader;
import data.IceConfigSender;

import receiver.ReceiverRegistry;

import overlay.AutoDimmerView;

import speech.SpeechHelper;

import purchase.PurchaseChecker;

import network.NetworkState;

import webrtc.SharedLists;
import webrtc.WebRtcConnector;

import java.util.List;

/**
 * CCTV_Connect_Dialog_Activity
 * <p>
 * Camera mode에서 연결할 경우
 * 연결 상태를 보여주는 dialog
 */

public class CCTV_Connect_Dialog_Activity extends AppCompatActivity {

    /**
     * Serves both as the log tag and as the UserPrefs key under which the user id is read in
     * verifyAccess and startWebRtcConnect.
     */
    private static final String CH_NAME = "GN_CCTV_Con_Dlg";

    private ReceiverRegistry receiverRegistry;
    private SpeechHelper speechHelper;
    private MotionMonitor motionMonitor;


    // WebRtc 객체
    private WebRtcConnector connector;

    // Connect 시도시간 타이머
    private android.os.Handler timeoutHandler;

    // Alive 상태
    private static boolean alive=false;
    /**
     * Set true by the connector's connected listener and reset to false in onCreate, in the close
     * listener and when destroyWebRtc completes.
     */
    private static boolean connected=false;

    public static boolean keepOpen =false;
    public static boolean forceFinish=false;



    // 종료, 화면 회전, TTS, 재시작 브로드캐스트 수신
    private final BroadcastReceiver commandReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // A "Finish_Connect" broadcast closes the screen; the optional LOCATION extra only
            // changes the log line.
            if (intent.getAction().equals("Finish_Connect")) {

                if (intent.hasExtra("LOCATION")) {

                    String location = intent.getStringExtra("LOCATION");
                    AppLog.logInfo(CH_NAME, "BroadcastReceiver(): ACTION_CLOSE loc=" + location);

                } else {

                    AppLog.logInfo(CH_NAME, "BroadcastReceiver(): ACTION_CLOSE");
                }

                finish();

            }
            else if(intent.getAction().equals("ACTION_CAMERA_ROTATE")){

                // Steps cyclically through the four entries of orientations: from the start value
                // 3 (portrait) the next rotate wraps to 0 (landscape), then 1, 2, 3 and so on.
                if(orientationIndex<orientations.length-1){
                    orientationIndex++;
                }
                else{
                    orientationIndex=0;
                }
                AppLog.logInfo(CH_NAME, "BroadcastReceiver(): ACTION_CAMERA_ROTATE="+orientationIndex);

                UserPrefs prefs = new UserPrefs(CCTV_Connect_Dialog_Activity.this);
                // The index is stored as a string; within this class orientationIndex still starts
                // at 3 for every new instance.
                prefs.putString("cctv_view_orientation", ""+orientationIndex);


                setRequestedOrientation(orientations[orientationIndex]);

            }
            else if(intent.getAction().equals("ACTION_TTS")){
                AppLog.logInfo(CH_NAME, "BroadcastReceiver(): ACTION_TTS");
                String ttsKey = intent.getStringExtra("tts");

                // The helper is created in onCreate but is nulled on shutdown in onDestroy, so it
                // is rebuilt here if a speech broadcast arrives without one.
                if(speechHelper ==null){
                    speechHelper =new SpeechHelper();
                }
                speechHelper.speak(CCTV_Connect_Dialog_Activity.this, ttsKey, new SpeechHelper.SpeechListener() {
                    @Override
                    public void onSuccess() {}

                    @Override
                    public void onError(Exception e) {
                        AppLog.logError(CH_NAME, "Speech()", "Error:"+e.getMessage());
                        AppLog.logException(e);

                        // Speech callbacks can arrive after the screen started closing, so the
                        // toast is skipped once the activity is finishing or destroyed; the same
                        // guard appears in onStart and onDone.
                        if(!isFinishing() && !isDestroyed()) {
                            Toast.makeText(getApplicationContext(), StringIds.ttsError, Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onStart() {

                        if(!isFinishing() && !isDestroyed()) {
                            Toast.makeText(getApplicationContext(), StringIds.ttsStart, Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onDone() {
                        if(!isFinishing() && !isDestroyed()) {
                            Toast.makeText(getApplicationContext(), StringIds.ttsEnd, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }

            else if(intent.getAction().equals("DAB_RESTART_CAMMODE")){

                AppLog.logInfo(CH_NAME, "BroadcastReceiver(): ACTION_RESTART_CAMMODE");

                // The current screen is finished first and the restart activity is launched from
                // this context.
                finish();
                Restart_CameraMode_Activity.CameraModeLauncher.start(CCTV_Connect_Dialog_Activity.this);
            }
        }
    };

    private ScreenHelper screenHelper;

    // 화면 dim 관련
    private overlay.AutoDimmerView dimmer;



    // View Rotation 인덱스와 Rotation 목록
    private int orientationIndex = 3;

    /**
     * Order of the rotate cycle; orientationIndex indexes into this array, so its range is 0 to 3.
     */
    private final int[] orientations = {
            android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE,
            android.content.pm.ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT,
            android.content.pm.ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE,
            android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    };

    /**
     * One-shot notification that loadIce has stored an ICE list.
     */
    private interface CompleteCallback{
        void onComplete();
    }

    // 서버 값이 "true"가 아니면 NetworkState 안내를 표시한다
    private void verifyAccess() {

        // Queries the purchase checker with the stored user id. A successful response only has its
        // body reported to ErrorLog. On failure the notice from NetworkState is shown unless the
        // snapshot exists and its value reads exactly "true". For example, a missing snapshot
        // leaves localKey false and shows the notice.
        if (!isActivityAlive()) {
            return;
        }

        UserPrefs prefs = new UserPrefs(CCTV_Connect_Dialog_Activity.this);
        String userId = prefs.getString(CH_NAME);

        PurchaseChecker checker = new PurchaseChecker();
        checker.check(userId, new ResultCallback() {
            @Override
            public void onSuccess(ApiResponse response) {
                ErrorLog.report(CH_NAME, response.getBody());
            }

            @Override
            public void onFailure(DataSnapshot userSnapshot) {

                boolean localKey = false;
                if (userSnapshot.exists()) {
                    // Only reached for an existing snapshot; any value other than the string
                    // "true" keeps localKey false.
                    String isSign = userSnapshot.getValue().toString();
                    if (isSign != null && !isSign.isEmpty() && isSign.equals("true")) {
                        localKey = true;
                    }
                }

                if (localKey == false) {
                    NetworkState.showRequired(CCTV_Connect_Dialog_Activity.this);
                }
            }
        });
    }

    // WebRtc 객체 끝내는 함수
    private void destroyWebRtc(String loc){
        AppLog.logInfo(CH_NAME, "Destroy_WRTC(): loc="+loc);


        // With a connector, the flags and the field are cleared asynchronously once its destroy
        // finishes. Without one they are cleared immediately, so both paths end with alive and
        // connected false.
        if(connector!=null){
            connector.destroy(CH_NAME, loc, new WebRtcConnector.DestroyListener() {
                @Override
                public void onDestroyed() {
                    connector=null;
                    alive = false;
                    connected = false;
                }
            });
        }
        else {
            AppLog.logWarning(CH_NAME, "Destroy_WRTC():"+loc, "wrtc==null");
            alive = false;
            connected = false;
        }



    }
    /**
     * Holds the loadIce caller until an ICE list is saved; it is nulled after the first call so
     * completion fires at most once.
     */
    private CompleteCallback pendingCallback;
    /**
     * First loads global data, then sends the ICE configuration using the global_ice_share
     * preference. On success the loaded ICE entries are saved together with the returned transport
     * list. On failure the fallback sender is used only when sharing is off.
     */
    private void loadIce(CompleteCallback callback) {

        this.pendingCallback = callback;

        GlobalDataLoader globalLoader = new GlobalDataLoader(this);

        globalLoader.load(new GlobalDataLoader.GlobalDataCallback() {
            @Override
            public void onLoaded(boolean globalEnabled, List<String> ice) {

                UserPrefs prefs = new UserPrefs(CCTV_Connect_Dialog_Activity.this);
                boolean isShared = prefs.getBoolean("global_ice_share",false);

                IceConfigSender sender = new IceConfigSender(CCTV_Connect_Dialog_Activity.this);
                sender.send("CCTV Conn Dialog", isShared, NetworkState.getIceServers(), new IceConfigSender.SendResultCallback() {
                    @Override
                    public void onResult(boolean ttsSuccess, List<String> transport) {

                        // The success path saves the list and then resumes the waiting connect
                        // through pendingCallback.
                        if (ttsSuccess) {
                            IceConfigSender sender = new IceConfigSender(CCTV_Connect_Dialog_Activity.this);
                            sender.saveIceList(ice, transport);

                            if (pendingCallback != null) {
                                pendingCallback.onComplete();
                                pendingCallback = null;
                            }
                        } else {

                            AppLog.logAlert(CH_NAME, "First Login, Get Ice","Failed to get Ice");

                            // When sharing is on and the send fails, pendingCallback is never
                            // invoked, so no connect starts and the 25-second timeout is what
                            // closes the screen.
                            if (!isShared) {
                                IceConfigSender sender = new IceConfigSender(CCTV_Connect_Dialog_Activity.this);
                                sender.sendFallback(NetworkState.getIceServers(), new IceConfigSender.FallbackCallback() {
                                    @Override
                                    public void onFallback(boolean ttsSuccess, List<String> transport) {

                                        IceConfigSender sender = new IceConfigSender(CCTV_Connect_Dialog_Activity.this);
                                        sender.saveIceList(ice, transport);

                                        if (pendingCallback != null) {
                                            pendingCallback.onComplete();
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
    /**
     * Exposes the static alive flag. It is true from onCreate or onResume until the channel closes
     * or destroyWebRtc finishes.
     */
    public static boolean isAlive(){
        return alive;
    }


    // 25초 후 타임아웃 처리하는 객체
    private void startConnectTimeout() {

        // The no-argument Handler binds to the calling thread's looper; here that is the main
        // thread, because the chain starts from onCreate.
        if(timeoutHandler==null) {
            timeoutHandler = new android.os.Handler();
        }
        // Fires 25000 ms after the connect attempt starts, unless clearTimeout or onDestroy
        // removes it first.
        timeoutHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                // The field is cleared first, so a later clearTimeout or onDestroy finds nothing
                // left to cancel.
                timeoutHandler=null;

                if(SharedLists.iceList!=null) {
                    AppLog.logEvent("GN_EzSig", "Connect Dialog Close", "Dlg Fail Connect!!! Ice=" + SharedLists.iceList.size());
                }
                else{
                    AppLog.logEvent("GN_EzSig", "Connect Dialog Close", "Dlg Fail Connect!!! Ice=Null");
                }

                // The screen is finished only while the static alive flag is still set; a closed
                // channel has already cleared it.
                if(isAlive()) {
                    finish();
                }

            }
        }, 25000);
    }

    private void readIntent(){


        Intent intent = getIntent();

        if(intent!=null) {
            BaseBundle Extras = intent.getExtras();
            // is_share arrives as a string: "true" in any letter case gives true, while any other
            // value or a missing key gives false.
            String userId = Extras.getString("uid");
            boolean isShare = Boolean.parseBoolean(Extras.getString("is_share","false"));
            String connect_macAddress = intent.getStringExtra("CONN_MACADDRESS");

            if(connect_macAddress!=null && !connect_macAddress.isEmpty()){

                AppLog.logInfo(CH_NAME, "Firebase goOnline");
                // The Firebase connection is brought online before the WebRTC signalling starts.
                com.google.firebase.database.FirebaseDatabase.getInstance().goOnline();

                if (!isActivityAlive()) {
                    return;
                }

                startWebRtcConnect(userId, isShare, connect_macAddress);
                // The address is removed once the connect has started, so a later read of the same
                // intent takes the finish branch instead of connecting twice.
                intent.removeExtra("CONN_MACADDRESS");

            }
            else{
                AppLog.logNote(CH_NAME, "Conn_address=null");
                finish();
            }
        }
        else{
            AppLog.logNote(CH_NAME, "intent=null");
            finish();
        }
    }

    /**
     * Any previous dimmer is hidden and released before a new one is made, so repeated calls never
     * stack overlays. The new dimmer dims after 5000 ms and ignores touches.
     */
    private void initDimmer() {
        if (dimmer != null) {
            dimmer.hide(null, false);
            dimmer.release();
            dimmer = null;
        }
        dimmer = new AutoDimmerView(this);
        dimmer.setDelay(5000)
                .setDismissOnTouch(false)
                .show(null, new overlay.AutoDimmerView.DimListener() {
                    @Override
                    public void onFinished() {
                    }
                });
    }

    // Webrtc 연결
    private void startWebRtcConnect(String userId, boolean isShare, String connect_macAddress){

        AppLog.logInfo(CH_NAME, "Start_WRTC_Connect()");

        UserPrefs prefs = new UserPrefs(CCTV_Connect_Dialog_Activity.this);

        // 자신 Id 가져옴
        String myId = prefs.getString(CH_NAME);
        String deviceId = AppUtils.getDeviceId(CCTV_Connect_Dialog_Activity.this);

        // The active user is recorded only when a stored id exists; the connect below still runs
        // with a null myId.
        if (myId != null) {
            CameraDataRepo repo = new CameraDataRepo();
            repo.setActiveUser(this, myId);

        }

        // An existing connector is reused, but every call adds another set of listeners to it.
        if (connector == null) {
            connector = new WebRtcConnector(isShare);
        }

        connector.addErrorListener(new WebRtcConnector.ErrorListener() {
            @Override
            public void onError(int messageRes) {
                // The toast is posted onto the main looper and shown only while the activity is
                // neither finishing nor destroyed.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if(isActivityAlive()) {
                            Toast.makeText(getApplicationContext(), messageRes, Toast.LENGTH_SHORT).show();
                        }
                    }
                });

            }
        }) ;

        connector.addConnectedListener(new WebRtcConnector.ConnectedListener() {
            @Override
            public void onConnected() {
                AppLog.logInfo(CH_NAME, "onSuccessConnecteChannel()");
                // The flag is set at once, while the timeout is cancelled on the main thread,
                // where the handler was created.
                connected=true;

                // WebRTC callback
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        clearTimeout("onSuccessConnected()");

                    }
                });

            }
        });

        connector.addCloseListener(new WebRtcConnector.CloseListener() {
            @Override
            public void onClosed() {

                AppLog.logInfo(CH_NAME, "onCloseChannel()");
                // Both flags are dropped immediately. Then, on the main thread, the pending
                // timeout is cancelled and the connector is destroyed.
                connected = false;

                alive = false;

                // WebRTC callback
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {


                        clearTimeout("onClosedChannel()");

                        destroyWebRtc("Connect_Channel_Normal().onCloseChannelListener()");
                    }
                });

            }
        });

        // If the shared ICE list already has entries, the attempt is recorded with that count and
        // the connect starts now. If the list is empty, an analytics event is logged and the
        // connect waits for loadIce.
        if (SharedLists.iceList.size() > 0) {

            CameraDataRepo repo = new CameraDataRepo();
            repo.recordConnect(myId, AppUtils.getDeviceId(CCTV_Connect_Dialog_Activity.this), SharedLists.iceList.size());

            if(!isShare){
                if (connector != null) {
                    connector.connect(CCTV_Connect_Dialog_Activity.this, myId, deviceId, connect_macAddress);
                }
            }
            else{
                if (connector != null) {
                    // Share mode passes the user's own id a second time as the final argument.
                    connector.connectShare(CCTV_Connect_Dialog_Activity.this, myId, deviceId, connect_macAddress, myId);
                }
            }
        } else {

            Analytics.logEvent("CONN_DLG_ZERO_ICE",
                    new String[]{"TYPE", "USER_ID"},
                    new String[]{"TRANSP", myId});

            loadIce(new CompleteCallback() {
                @Override
                public void onComplete() {

                    // Loading ICE is asynchronous, so the screen may already be closing by the
                    // time it completes; then no connect is attempted.
                    if (!isActivityAlive()) {
                        return;
                    }

                    if (!isShare) {
                        connector.connect(CCTV_Connect_Dialog_Activity.this, myId, deviceId, connect_macAddress);
                    } else {
                        connector.connectShare(CCTV_Connect_Dialog_Activity.this, myId, deviceId, connect_macAddress, myId);
                    }
                }
            });
        }

        // The timeout starts in both branches, so any time spent loading ICE counts toward the 25
        // seconds.
        startConnectTimeout();

        verifyAccess();
    }


    // 시간 종료 처리
    private void clearTimeout(String reason) {

        // Removes every pending message on the handler, not only the timeout runnable; the reason
        // argument is not used.
        if(timeoutHandler!=null) {
            timeoutHandler.removeCallbacksAndMessages(null);
            timeoutHandler = null;
        }

    }

    /**
     * True only when the activity is neither destroyed nor finishing; a false result is also
     * logged.
     */
    private boolean isActivityAlive() {

        boolean isAlive = false;
        if (!isDestroyed()) {
            if (!isFinishing()) {
                isAlive = true;
            }
        }
        if(!isAlive) {
            AppLog.logInfo(CH_NAME, "Not is Alive!!");
        }

        return isAlive;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLog.init(this);

        AppLog.logInfo(CH_NAME,     "onCreate()");
        // Marks the screen alive before anything else runs, so isAlive reports true while the
        // connect is being set up.
        alive=true;
        connected = false;
        // The window feature must be requested before setContentView, otherwise Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = getWindow();
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(LayoutIds.connectDialog);

        // On newer releases the activity methods turn the screen on and show it over the lock
        // screen. On older ones, window flags do this and also keep the screen on.
        if(AppUtils.isOreoMr1()) {
            setTurnScreenOn(true);
            setShowWhenLocked(true);
        }
        else{
            getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                            | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                            | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
            );
        }

        // dim 적용
        initDimmer();

        // The receiver is registered only once per instance and unregistered in onDestroy.
        if (receiverRegistry == null) {
            receiverRegistry = new ReceiverRegistry();

            receiverRegistry.register(this, commandReceiver);
        }

        if(speechHelper ==null){
            speechHelper =new SpeechHelper();
        }

        if (screenHelper == null) {
            screenHelper = new ScreenHelper(true);

            SettingsStore store = new SettingsStore(this);
            boolean isEnabled = store.isEnabled();
            screenHelper.attach(this, isEnabled,null);
        }

        // Runs last, after the receiver, speech and screen helpers exist, because it may start the
        // connect or finish the screen.
        readIntent();

    }
    /**
     * Each helper is released and nulled. Then the timeout is cancelled, the connector destroyed,
     * the dimmer released and the lock-screen settings reverted.
     */
    @Override
    protected void onDestroy(){


        AppLog.logInfo(CH_NAME, "onDestroyListner()");


        if (screenHelper != null) {
            screenHelper.detach(this);
            screenHelper = null;
        }

        if (receiverRegistry != null) {
            receiverRegistry.unregister(this, commandReceiver);
            receiverRegistry = null;
        }

        if(speechHelper !=null){
            speechHelper.shutdown();
            speechHelper =null;
        }

        if (motionMonitor != null) {
            motionMonitor.stop(this);
            motionMonitor = null;
        }

        if(timeoutHandler!=null) {
            timeoutHandler.removeCallbacksAndMessages(null);
            timeoutHandler = null;
        }
        // WebRtc 객체 끝내는 함수
        destroyWebRtc("Destroy()");

        // AutoDimmerView release
        if (dimmer != null) {
            // The dimmer is hidden only if it is still visible, then always released.
            if (dimmer.isVisible()) {
                dimmer.hide(null, false);
            }
            dimmer.release();
            dimmer = null;
        }

        // Reverts the settings applied in onCreate; on the older path it clears only the
        // lock-screen and turn-on flags.
        if(AppUtils.isOreoMr1()) {
            setTurnScreenOn(false);
            setShowWhenLocked(false);
        }
        else{

            getWindow().clearFlags(
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                            WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }


        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        boolean isSkip=false;

        // The back key is consumed, so the user cannot dismiss the screen with it; all other keys
        // reach the default handling.
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            AppLog.logInfo(CH_NAME, "onKeyDown(): Backbutton");
            isSkip=true;
        }

        if(isSkip==true){
            return true;
        }
        else {
            return super.onKeyDown(keyCode, event);
        }

    }

    @Override
    protected void onPause() {

        // Only logs whether the screen is on; no state changes on pause.
        AppLog.logInfo(CH_NAME, "onPause(): Screen ON=" + AppUtils.isScreenOn(this));

        super.onPause();
    }
    @Override
    protected void onResume(){
        AppLog.logInfo(CH_NAME, "onResume()");

        super.onResume();

        // Sets alive again on each resume, even after a closed channel cleared it.
        alive=true;

        if (motionMonitor == null) {
            motionMonitor = new MotionMonitor();
        }
        // The motion monitor starts on every resume but is stopped only in onDestroy.
        motionMonitor.start(CH_NAME, this);

    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        // Only logs that the user is leaving; nothing is released here.
        AppLog.logInfo(CH_NAME, "onUserLeaveHint()");

    }



}
