/*
 * Shows a full-screen activity that can appear over the lock screen, opens a viewer WebRTC
 * connection described by its launch extras, and finishes itself if no connection is reported
 * within 20 seconds. onCreate sets the window flags, registers the action receiver and audio
 * routing, then calls startRtcFromIntent. That method connects at once when
 * EzRtcManager.iceServers already has entries, and otherwise loads and merges ICE servers first
 * and connects from a callback. The static flags running and connected are shared with other code
 * through isRunning and decide how teardown goes; onDestroy disposes the session, releases
 * EzRtcManager2 and resets ConnectionGate. When the link closes or never opened, finishOrStandby
 * runs at most once per instance to start a pending follow-up screen.
 */
package com.code.bluegeny.myhomeview.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import androidx.appcompat.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

import com.code.bluegeny.myhomeview.R;
import com.code.bluegeny.myhomeview.activity.dimmer.ScreenDimmer;
import com.code.bluegeny.myhomeview.activity.motion_detection.MotionDetectionController;
import com.code.bluegeny.myhomeview.activity.prd_monitoring.ReceiverManager;
import com.code.bluegeny.myhomeview.billing.FirebaseReceiptWriter;
import com.code.bluegeny.myhomeview.billing.IapManager;
import com.code.bluegeny.myhomeview.ezRTC.AudioRoutingManager;
import com.code.bluegeny.myhomeview.ezRTC.ConnectionGate;
import com.code.bluegeny.myhomeview.ezRTC.EzRtcManager;
import com.code.bluegeny.myhomeview.ezRTC.EzRtcManager2;
import com.code.bluegeny.myhomeview.ezRTC.RtcSession;
import com.code.bluegeny.myhomeview.firebase.AppPrefs;
import com.code.bluegeny.myhomeview.firebase.AnalyticsLogger;
import com.code.bluegeny.myhomeview.firebase.CrashReporter;
import com.code.bluegeny.myhomeview.firebase.DeviceUtils;
import com.code.bluegeny.myhomeview.firebase.SettingsStore;
import com.code.bluegeny.myhomeview.firebase.database.IceServerRepository;
import com.code.bluegeny.myhomeview.firebase.database.StartupConfigLoader;
import com.code.bluegeny.myhomeview.firebase.database.UserDatabase;
import com.code.bluegeny.myhomeview.gcm.GcmSendTask;
import com.code.bluegeny.myhomeview.speech.TextSpeaker;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.List;

import org.webrtc.PeerConnection;

public class CCTV_Connect_Dialog_Activity extends AppCompatActivity {
  private static String LOG_TAG = "GN_CCTV_Con_Dlg";
  /**
   * Milliseconds before the timeout runnable finishes an unconnected dialog: 20000 ms is 20 s.
   */
  private final static int TIME_OUT = 20000;
  /**
   * Static so isRunning works without an instance. It is set true in onCreate and cleared by
   * onClosed. In onDestroy it is set from connected, so it stays true after teardown if the link
   * was up.
   */
  private static boolean running = false;
  /**
   * Set true by the onConnected callback and false by onClosed. At destroy time it decides whether
   * running stays true and whether finishOrStandby runs.
   */
  private static boolean connected = false;

  private BroadcastRegistrar receiverHelper;

  private AudioRoutingManager iceHelper;

  private OrientationHelper lifecycleHelper;

  /**
   * Starts at 3, the last entry (PORTRAIT), so the first ACTION_CAMERA_ROTATE wraps to 0
   * (LANDSCAPE).
   */
  private int orientationIndex = 3;
  private int[] orientations = {
      ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE,
      ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT,
      ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE,
      ActivityInfo.SCREEN_ORIENTATION_PORTRAIT};

  /**
   * Set from outside this class; finishOrStandby consumes and clears it, and
   * motionDetectionPending wins if both are set.
   */
  public static boolean prdMonitoringPending = false;
  public static boolean motionDetectionPending = false;

  /**
   * Holds onReady across the asynchronous ICE loading; it is nulled after its first call so one
   * load starts at most one connection.
   */
  private ConnectCallback pendingCallback; // 콜백 보관용

  private EzRtcManager rtcManager;
  private RtcSession rtcSession;

  private Handler timeoutHandler;

  private TextSpeaker ttsPlayer;
  /**
   * Per-instance guard: finishOrStandby sets it, and every caller checks it, so the follow-up runs
   * at most once.
   */
  private boolean closed = false;

  public static boolean isRunning() {
    return running;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    CrashReporter.init(this);
    CrashReporter.logField(LOG_TAG, "onCreate()");
    // The static flags survive from any earlier instance, so they are reset here before this
    // connection attempt.
    running = true;
    connected = false;
    closed = false;

    //Layout Set
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    getWindow().setFlags(
        WindowManager.LayoutParams.FLAG_FULLSCREEN,
        WindowManager.LayoutParams.FLAG_FULLSCREEN);
    setContentView(R.layout.activity_connect_dialog);

    SettingsStore pref = new SettingsStore(CCTV_Connect_Dialog_Activity.this);
    // When this setting is true the window also keeps the screen on, turns it on and shows a
    // dimmer; otherwise it only shows over the keyguard.
    boolean keyguardon = pref.getBoolean(SettingsStore.SettingKeys.cameraKeyguardOnKey, false);

    if (keyguardon) {
      getWindow().addFlags(
          WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
              | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
              | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
              | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
      // Dims for 5000 ms with no automatic countdown.
      showDimmerOverlay();
    } else {
      int flags =
          WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
              | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;
      getWindow().addFlags(flags);
    }

    if (receiverHelper == null) {
      receiverHelper = new BroadcastRegistrar();
    }
    // ActionReceiver handles the close, rotate, speech and restart actions; onDestroy unregisters
    // it.
    receiverHelper.register(this, new ActionReceiver());

    ttsPlayer = new TextSpeaker(CCTV_Connect_Dialog_Activity.this);
    if (iceHelper == null) {
      iceHelper = new AudioRoutingManager();
    }
    // Audio routing starts before the RTC connection and is the first thing stopped in onDestroy.
    iceHelper.start(this);

    startRtcFromIntent();
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  private void showDimmerOverlay() {
    new ScreenDimmer(this)
        .setDuration(5 * 1000)
        .setAutoCountdown(false)
        .show(new ScreenDimmer.DimmerListener() {
          @Override
          public void onDismiss() {
            // nothing
          }
        });
  }

  private void startRtcFromIntent() {
    CrashReporter.logField(LOG_TAG, "Check_Intent_RTC_Connect()");
    Intent i = getIntent();
    if (i != null) {
      Bundle extras = i.getExtras();
      // The sender's uid is used only for shared connections. isShare arrives as a string, and
      // Boolean.parseBoolean yields true only for "true" in any letter case, so a missing value
      // gives false.
      String uid = extras.getString(GcmSendTask.PayloadKeys.uidKey);
      boolean isShare = Boolean.parseBoolean(extras.getString(GcmSendTask.PayloadKeys.isShareKey, "false"));
      String macAddress = i.getStringExtra("CONN_MACADDRESS");

      AppPrefs pref = new AppPrefs(CCTV_Connect_Dialog_Activity.this);

      String userId = pref.getUserIdOrExit();
      // The target is this device, identified by its Android id.
      String targetId = DeviceUtils.getAndroidId(CCTV_Connect_Dialog_Activity.this);

      // With no MAC address there is nothing to connect to. onDestroy then finds no session and
      // takes its immediate teardown branch.
      if (macAddress == null || macAddress.isEmpty()) {
        finish();
      } else {
        CrashReporter.logField(LOG_TAG, "Firebase goOnline");
        // Reconnects the Firebase database client before signalling starts.
        FirebaseDatabase.getInstance().goOnline();
        //피어 커넥션 초기화 작업
        if (rtcManager == null) {
          rtcManager = new EzRtcManager();
        }
        rtcManager.setConnectedCallback(new EzRtcManager.OnConnected() {
          @Override
          public void onConnected() {
            // Cancelling every pending message on the handler stops the 20 s runnable, so a
            // connected dialog is not finished by the timeout.
            connected = true;
            CrashReporter.logField(LOG_TAG, "Success EzRTC Connect");
            if (timeoutHandler != null) {
              timeoutHandler.removeCallbacksAndMessages(null);
              timeoutHandler = null;
            }
          }
        });
        rtcManager.setClosedCallback(new EzRtcManager.OnClosed() {
          @Override
          public void onClosed() {
            connected = false;
            running = false;
            CrashReporter.logField(LOG_TAG, "Close EzRTC Connect");
            // The release is posted to the main looper, so it runs after this callback returns.
            // The null check skips it once rtcManager has been cleared.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
              @Override
              public void run() {
                if (rtcManager != null) {
                  EzRtcManager2.getInstance().release();
                  rtcManager.release();
                  rtcManager = null;
                }
              }
            });

            // Skipped if onDestroy has already run the follow-up.
            if(!closed) finishOrStandby();

          }
        });
        // If a cached ICE list exists, the count is recorded and the connection starts now; if
        // not, servers are loaded first and the connection starts from onReady.
        if (EzRtcManager.iceServers.size() > 0) {
          new UserDatabase().setTotalIceServers(userId, DeviceUtils.getAndroidId(this),EzRtcManager.iceServers.size());
          if (isShare) {
            // A shared connection is opened under the sender's uid; an own connection is opened
            // under this user's id.
            rtcSession = rtcManager.connectAsViewer(CCTV_Connect_Dialog_Activity.this, true, uid, targetId, macAddress);
          } else {
            rtcSession = rtcManager.connectAsViewer(CCTV_Connect_Dialog_Activity.this, false, userId, targetId, macAddress);
          }
        } else {
          // ICE 서버 없을 때 - 콜백 사용
          AnalyticsLogger.logCustomString("CONN_DLG_ZERO_ICE", "TYPE", "DLG");
          // onReady may arrive after the activity has finished, because loading is asynchronous;
          // the isFinishing/isDestroyed check then skips the connect.
          loadIceServers(new ConnectCallback() {
            @Override
            public void onReady() {
              // 액티비티가 살아있을 때만 연결 시작
              if(isFinishing() || isDestroyed()){
                return;
              }

              if (isShare) {
                rtcSession = rtcManager.connectAsViewer(CCTV_Connect_Dialog_Activity.this, true, uid, targetId, macAddress);
              } else {
                rtcSession = rtcManager.connectAsViewer(CCTV_Connect_Dialog_Activity.this, false, userId, targetId, macAddress);
              }
            }
          });
        }

        // The timer starts on both ICE paths, so time spent loading ICE servers counts toward the
        // 20 s. The handler is bound to the thread running onCreate.
        timeoutHandler = new Handler();
        timeoutHandler.postDelayed(new Runnable() {
          @Override
          public void run() {
            timeoutHandler = null;
            if (EzRtcManager.iceServers != null) {
              CrashReporter.reportKeyValue("GN_EzSig", "Connect Dialog Close", "Dlg Fail Connect!!! Ice=" + EzRtcManager.iceServers.size());
            } else {
              CrashReporter.reportKeyValue("GN_EzSig", "Connect Dialog Close", "Dlg Fail Connect!!! Ice=Null");
            }
            // After onClosed has cleared running, the timeout leaves finishing to finishOrStandby
            // and the other close paths.
            if (isRunning()) {
              finish();
            }
          }
        }, TIME_OUT);
        FirebaseReceiptWriter mgr = new FirebaseReceiptWriter();
        mgr.observePremiumState(userId, new ValueEventListener() {
          @Override
          public void onDataChange(DataSnapshot snapshot) {
            boolean premium = false;
            if (snapshot.exists()) {
              String v = snapshot.getValue().toString();
              // The value only counts as premium when its string form is exactly "true". For
              // example, Boolean true gives "true" and is premium, while "1" or "TRUE" is not and
              // triggers migrateSettings.
              premium = (v != null && !v.isEmpty() && v.equals("true"));
            }
            if (!premium) {
              IapManager.migrateSettings(CCTV_Connect_Dialog_Activity.this);
            }
          }

          @Override
          public void onCancelled(DatabaseError error) {
          }
        });
        i.removeExtra("CONN_MACADDRESS");
      }
    }
  }

  @Override
  protected void onResume() {
    CrashReporter.logField(LOG_TAG, "onResume()");
    super.onResume();

    if (lifecycleHelper == null) {
      lifecycleHelper = new OrientationHelper();
    }
    // The helper is created once but enabled on every resume; onDestroy disables it.
    lifecycleHelper.enable(this, this);
  }

  @Override
  protected void onPause() {
    boolean isScreenOn = DeviceUtils.isScreenOn(this);
    CrashReporter.logField(LOG_TAG, "onPause(): Screen ON=" + isScreenOn);
    super.onPause();
  }

  @Override
  protected void onUserLeaveHint() {
    super.onUserLeaveHint();
    CrashReporter.logField(LOG_TAG, "onUserLeaveHint()");
  }

  @Override
  protected void onDestroy() {
    CrashReporter.logField(LOG_TAG, "onDestroy()");

    // Helpers are stopped and the timeout is cancelled before the session is disposed, so none of
    // them act during teardown.
    if (iceHelper != null) {
      iceHelper.stop();
      iceHelper = null;
    }

    if(receiverHelper != null) {
      receiverHelper.unregister(this);
      receiverHelper=null;
    }

    if (ttsPlayer != null) {
      ttsPlayer.stop();
      ttsPlayer = null;
    }

    if (lifecycleHelper != null){
      lifecycleHelper.disable();
      lifecycleHelper = null;
    }

    if (timeoutHandler != null) {
      timeoutHandler.removeCallbacksAndMessages(null);
      timeoutHandler = null;
    }

    // With a session, the teardown waits for the dispose callback. Without one, it runs at once.
    // Both paths reset ConnectionGate to ready with pendingCount 0.
    if (rtcSession != null) {
      rtcSession.dispose(new RtcSession.DestroyCallback() {
        @Override
        public void onDestroy() {
          rtcSession = null;
          EzRtcManager2.getInstance().release();

          // If the link was up, running stays true after this instance is gone and no follow-up
          // starts; otherwise running is cleared and the follow-up runs unless it already has.
          if (connected) {
            running = true;
          } else {
            running = false;
            if(!closed) finishOrStandby();
          }
          ConnectionGate.ready = true;
          ConnectionGate.pendingCount = 0;
          CrashReporter.logField(LOG_TAG, "onDestroy(): EzRTC Destroy Completed, Ice Server List Size = " + EzRtcManager.iceServers.size());
        }
      });
    } else {
      CrashReporter.logField(LOG_TAG, "onDestroy():EzRTC Global is Null, Ice Server List Size = " + EzRtcManager.iceServers.size());
      EzRtcManager2.getInstance().release();
      rtcSession = null;
      rtcManager = null;
      if (connected) {
        running = true;
      } else {
        running = false;
        if(!closed) finishOrStandby();
      }
      ConnectionGate.ready = true;
      ConnectionGate.pendingCount = 0;
    }
    super.onDestroy();
  }


  /**
   * Picks one follow-up in priority order: a pending motion detection launch, then a pending photo
   * report, then the standby screen. The standby screen starts only when keepscreenOnKey (default
   * true) is set and the screen is off. closed is set even when no branch fires, so later callers
   * skip it.
   */
  private void finishOrStandby() {
    if (motionDetectionPending) {
      MotionDetectionController.Launcher.launch(CCTV_Connect_Dialog_Activity.this);
      motionDetectionPending = false;
    } else if(prdMonitoringPending) {
      ReceiverManager.PhotoReportSender.sendPhotoReportNotification(CCTV_Connect_Dialog_Activity.this);
      prdMonitoringPending = false;
    } else if(new SettingsStore(this).getBoolean(SettingsStore.SettingKeys.keepscreenOnKey, true)){
      if (!DeviceUtils.isScreenOn(this)) {
        CCTV_Standby_Full_Activity.StandbyLauncher.start(this);
      }
    }
    closed=true;

  }


  @Override
  public boolean onKeyDown(int keycode, KeyEvent event) {
    boolean result;
    switch (keycode) {
      // The back key is consumed by returning true, so it cannot close the dialog.
      case KeyEvent.KEYCODE_BACK:
        CrashReporter.logField(LOG_TAG, "onKeyDown(): Backbutton");
        result = true;
        break;
      default:
        result = super.onKeyDown(keycode, event);
        break;
    }
    return result;
  }

  private interface ConnectCallback {
    void onReady();
  }


  /**
   * The startup config is loaded first, then the repository is asked for servers. On success, both
   * lists are merged and onReady fires. On failure without global sharing, retryFromShare is
   * tried, and its result is merged and onReady fires whatever success it reports. With global
   * sharing on and a failed load, onReady never fires, and the 20 s timeout finishes the dialog.
   */
  private void loadIceServers(final ConnectCallback callback) {

    // callback을 클래스 필드에 저장
    this.pendingCallback = callback;

    final StartupConfigLoader configLoader =
        new StartupConfigLoader(this);

    configLoader.loadConfig(new StartupConfigLoader.ConfigCallback() {
      @Override
      public void onConfigLoaded(boolean success,
                                 List<PeerConnection.IceServer> iceServers) {

        AppPrefs appPrefs = new AppPrefs(CCTV_Connect_Dialog_Activity.this);
        boolean globalIceShare = appPrefs.getBoolean("global_ice_share", false);

        IceServerRepository repository =
            new IceServerRepository(CCTV_Connect_Dialog_Activity.this);

        // The config list is kept so that either result branch can merge it with the repository
        // servers.
        final List<PeerConnection.IceServer> configIce = iceServers;

        repository.loadIceServers(
            "CCTV Conn Dialog",
            globalIceShare,
            IapManager.isPremium(),
            new IceServerRepository.IceResultCallback() {
              @Override
              public void onIceResult(boolean success,
                                      List<PeerConnection.IceServer> servers) {

                if (success) {
                  IceServerRepository r =
                      new IceServerRepository(CCTV_Connect_Dialog_Activity.this);

                  r.mergeIceServers(configIce, servers);

                  // 성공 콜백 (연결 시작)
                  if (pendingCallback != null) {
                    // Called once, then cleared, so a second result cannot open a second
                    // connection.
                    pendingCallback.onReady();
                    pendingCallback = null;
                  }

                } else {
                  CrashReporter.reportPairProblem(
                      LOG_TAG,
                      "First Login, Get Ice",
                      "Failed to get Ice"
                  );

                  if (!globalIceShare) {
                    new IceServerRepository(CCTV_Connect_Dialog_Activity.this).retryFromShare(
                        IapManager.isPremium(),
                        new IceServerRepository.IceCallback() {
                          @Override
                          public void onIceResult(boolean success,
                                                  List<PeerConnection.IceServer> servers) {

                            IceServerRepository r =
                                new IceServerRepository(CCTV_Connect_Dialog_Activity.this);

                            // The merge and connect run even when the retry reports failure.
                            r.mergeIceServers(configIce, servers);

                            // 성공 콜백 (연결 시작)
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

  /**
   * Inner class so it can call finish, change orientation and reach ttsPlayer on this activity.
   */
  class ActionReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context arg0, Intent intent) {
      if (intent.getAction().equals("Finish_Connect")) {
        CrashReporter.logField(LOG_TAG, "BroadcastReceiver(): ACTION_CLOSE");
        finish();
      } else if (intent.getAction().equals("ACTION_CAMERA_ROTATE")) {
        // Cycles 3 → 0 → 1 → 2 → 3. The new index is saved as a string under
        // "cctv_view_orientation" and then applied.
        if (orientationIndex < orientations.length - 1) {
          orientationIndex++;
        } else {
          orientationIndex = 0;
        }
        CrashReporter.logField(LOG_TAG, "BroadcastReceiver(): ACTION_CAMERA_ROTATE=" + orientationIndex);
        AppPrefs pref = new AppPrefs(CCTV_Connect_Dialog_Activity.this);
        pref.putString("cctv_view_orientation", "" + orientationIndex);
        setRequestedOrientation(orientations[orientationIndex]);

      } else if (intent.getAction().equals("ACTION_TTS")) {
        CrashReporter.logField(LOG_TAG, "BroadcastReceiver(): ACTION_TTS");
        String text = intent.getStringExtra("tts");
        // Each speech broadcast stops the current speaker and creates a new one, so new text cuts
        // off text still playing.
        if (ttsPlayer != null) {
          ttsPlayer.stop();
        }
        ttsPlayer = new TextSpeaker(CCTV_Connect_Dialog_Activity.this);
        ttsPlayer.speak(text);
      } else if (intent.getAction().equals("DAB_RESTART_CAMMODE")) {
        CrashReporter.logField(LOG_TAG, "BroadcastReceiver(): ACTION_RESTART_CAMMODE");
        // Finishes the dialog first, then starts the camera-mode restart screen.
        finish();
        Restart_CameraMode_Activity.Launcher.start(CCTV_Connect_Dialog_Activity.this);
      }
    }
  }
}
