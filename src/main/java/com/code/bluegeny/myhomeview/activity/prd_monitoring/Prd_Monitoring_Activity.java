/*
 * Runs periodic photo monitoring as a full-screen activity that can show over the lock screen. It
 * opens a camera capture on a SurfaceView, then drives repeated capture-and-upload rounds from a
 * Chronometer countdown. The first round waits timeoutMs and runs PrdCameraCapture in test mode;
 * later rounds wait the configured interval divided by the photo count and run normally.
 * startMonitoring hands each round's outcome to a one-shot MonitorCallback, which either restarts
 * the countdown or finishes the activity. Local broadcasts received through ReceiverManager can
 * stop, restart, hand over to camera mode or dim the screen, and onDestroy clears the remote
 * report flag and then notifies the static FinishListener.
 */
package com.code.bluegeny.myhomeview.activity.prd_monitoring;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import androidx.appcompat.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.code.bluegeny.myhomeview.MainReceiverRegistry;
import com.code.bluegeny.myhomeview.R;
import com.code.bluegeny.myhomeview.activity.OrientationHelper;
import com.code.bluegeny.myhomeview.activity.Restart_CameraMode_Activity;
import com.code.bluegeny.myhomeview.activity.dimmer.ScreenDimmer;
import com.code.bluegeny.myhomeview.firebase.AnalyticsLogger;
import com.code.bluegeny.myhomeview.firebase.AppPrefs;
import com.code.bluegeny.myhomeview.firebase.CrashReporter;
import com.code.bluegeny.myhomeview.firebase.DeviceUtils;
import com.code.bluegeny.myhomeview.firebase.SettingsStore;
import com.code.bluegeny.myhomeview.firebase.database.UserDatabase;
import com.code.bluegeny.myhomeview.firebase.message.DeviceMessenger;
import com.code.bluegeny.myhomeview.gcm.GcmMessageSender;
import com.code.bluegeny.myhomeview.localization.LocaleText;
import com.github.clans.fab.FloatingActionButton;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.FirebaseDatabase;

public class Prd_Monitoring_Activity extends AppCompatActivity
{
    /**
     * Set true in onCreate and false in onDestroy, so other code can check whether an instance
     * exists; being static, it is shared by all instances.
     */
    private static boolean isRunning = false;
    public static boolean isRunning()
    {
        return isRunning;
    }

    //----------------------------------------------------------------
    // Finish Listener
    //----------------------------------------------------------------
    public interface FinishListener
    {
        void onDone();
    }

    /**
     * The listener is static, so it outlives the activity and is run by at most one onDestroy; it
     * must be set before the activity is destroyed.
     */
    public static void setFinishListener(FinishListener fl)
    {
        finishListener = fl;
    }
    public static FinishListener finishListener;

    /**
     * Clears the listener after calling it, so a later destroy does not run it again; with no
     * listener set it does nothing.
     */
    private void notifyFinishListener()
    {
        if (finishListener != null)
        {
            finishListener.onDone();
            finishListener = null;
        }
    }

    //----------------------------------------------------------------
    // Local Variables
    //----------------------------------------------------------------
    private static String TAG = "GN_Prd_Act";
    private Chronometer timer;
    private TextView countText;
    private TextView intervalText;
    private TextView stateText;
    private ProgressBar progressBar;

    private SurfaceView surfaceView = null;
    private ScreenDimmer dimmerHelper;
    private OrientationHelper screenHelper;
    private PrdCameraCapture monitor;
    private ReceiverManager receiverManager;
    private MonitorCallback callback;

    /**
     * These static defaults hold only until refreshLabels overwrites intervalMinutes and
     * defaultCount from settings.
     */
    private static long intervalMinutes = 60;
    /**
     * Countdown length of the first (test) round, in milliseconds.
     */
    private static long timeoutMs = 5*1000; //5sec
    private static int defaultCount = 1;
    /**
     * Dimmer length used by the floating dimmer button: 10 seconds.
     */
    private static int dimmerDurationMs = 10*1000;


    public boolean isDimmed = false;
    /**
     * Elapsed-realtime stamps of the last accepted close and dimmer clicks, used for the 2-second
     * debounces.
     */
    private long lastCloseTime = 0;
    private long lastDimmerClickTime = 0;
    private boolean isFirstRun = true;
    /**
     * False until the first countdown ends. It selects the short test countdown and a test-mode
     * capture, and releaseMonitor sets it back to false.
     */
    private boolean isDimmerPhase = false;

    /**
     * Runs about once a second while the countdown is on. It shows the remaining seconds and
     * starts a capture round when they reach zero.
     */
    private Chronometer.OnChronometerTickListener tickListener =
            new Chronometer.OnChronometerTickListener()
    {
        @Override
        public void onChronometerTick(Chronometer cArg)
        {
            int count = loadCount();
            // Seconds left in the normal countdown: the interval split evenly over the photo
            // count, minus the time since the base. Example: 60 minutes and 4 photos give
            // 3,600,000 / 4 = 900,000 ms, so 900 s right after startTimer and 899 s a second
            // later. The value is cast to int before dividing by 1000, and truncation makes it 0
            // once fewer than 1000 ms remain.
            int remain = (int) (intervalMinutes*60*1000/ count -SystemClock.elapsedRealtime() + cArg.getBase()) / 1000;

            // the first run only waits for the short test timeout
            if(!isDimmerPhase)
                remain = (int) (timeoutMs - SystemClock.elapsedRealtime() + cArg.getBase()) / 1000;
            String tmsg = LocaleText.chooseByLanguage(Prd_Monitoring_Activity.this, " 초", " sec");
            timer.setText(remain  + tmsg);

            // Stops the countdown and removes this listener before the round starts, so further
            // ticks cannot start a second round while the capture runs.
            if (remain <= 0)
            {
                timer.stop();
                timer.setVisibility(View.GONE);
                timer.setOnChronometerTickListener(null);

                if(!isDimmerPhase){
                    // Switched before the round starts, so the next startTimer shows the normal
                    // state text and counts down the full interval.
                    isDimmerPhase = true;
                    // Test-mode round: a positive requested count restarts the countdown and zero
                    // finishes the activity. Having no targets still restarts it, and an error
                    // finishes it.
                    startMonitoring(true, new MonitorCallback() {
                        @Override
                        public void onSuccess(int requestedCount) {
                            if(requestedCount > 0) startTimer();
                            else finish();
                        }

                        @Override
                        public void onNoSending() {
                            startTimer();
                        }

                        @Override
                        public void onError() {
                            finish();
                        }
                    });
                }else{
                    // Normal round, with the same outcome handling as the test round.
                    startMonitoring(false, new MonitorCallback() {
                        @Override
                        public void onSuccess(int requestedCount) {
                            if(requestedCount > 0) startTimer();
                            else finish();
                        }

                        @Override
                        public void onNoSending() {
                            startTimer();
                        }

                        @Override
                        public void onError() {
                            finish();
                        }
                    });
                }
            }
        }
    };

    //----------------------------------------------------------------
    // Interfaces
    //----------------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        CrashReporter.init(this);
        CrashReporter.logField(TAG, "onCreate()");
        super.onCreate(savedInstanceState);

        // (1) GUI components
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_periodic_monitor_layout);
        isRunning = true;
        // These flags let the window show over the lock screen and dismiss a non-secure keyguard.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

        // Registers once for the four local actions; the receiver handles stop, restart, camera
        // handover and dimmer requests.
        if (receiverManager == null)
        {
            receiverManager = new ReceiverManager();
            receiverManager.register(this, new ActionReceiver());
        }

        // (2) init camera capture
        surfaceView = (SurfaceView) findViewById(R.id.surfaceView_prd_monitoring);
        if (monitor == null)
        {
            monitor = new PrdCameraCapture(this, surfaceView);
        }

        // If capture cannot start, the activity finishes at once and the views below are never
        // bound, so startTimer is not reached from here. The surface listener finishes the
        // activity whenever the preview surface is destroyed.
        boolean rslt = monitor.startCapture( new PrdCameraCapture.HolderListener(){
            @Override
            public void onSurfaceDestroyed(SurfaceHolder holder) {
                finish();
            }
        });
        if(rslt == false)
        {
            Toast.makeText(this, R.string.prd_activity_state_error, Toast.LENGTH_SHORT).show();
            finish();
        }else{

            // (3) setting state
            countText = (TextView) findViewById(R.id.textView_prd_count);
            intervalText = (TextView) findViewById(R.id.textView_prd_interval);
            // Shows zero captured photos and loads the interval and count from settings into the
            // static fields before the interval is logged below.
            refreshLabels("0");

            AnalyticsLogger.logCustomLong("PRD_ON", "INTERVAL_MIN", intervalMinutes);

            AppPrefs prefStore = new AppPrefs(this);
            boolean use_front_camera = prefStore.getBoolean("is_cctv_front_camera_use");
            TextView textView = (TextView) findViewById( R.id.textView_prd_camera_select);
            if(use_front_camera){
                textView.setText(R.string.prd_activity_camera_front);
            }else{
                textView.setText(R.string.prd_activity_camera_back);
            }
            stateText = (TextView) findViewById( R.id.textView_prd_state);
            stateText.setText(R.string.prd_activity_state_start_monitoring);
            progressBar = (ProgressBar) findViewById(R.id.progressBar_prd_count);

            // close button
            ImageButton imgBt_close = (ImageButton) findViewById(R.id.imageButton_prd_close);
            imgBt_close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    CrashReporter.logField(TAG, "Prd_close_bt:onClick()");
                    handleCloseKey();
                }
            });

            //----------------------------------------------------------------
            // Timer
            //----------------------------------------------------------------
            timer = (Chronometer) findViewById(R.id.chronometer_prd);
            // Hidden until startTimer shows it for the first countdown.
            timer.setVisibility(View.GONE);

            //----------------------------------------------------------------
            // Logo
            //----------------------------------------------------------------------------
            ImageView imageView_status_logo = (ImageView) findViewById(R.id.imageView_logo_prd);
            FloatingActionButton float_dimmer = (FloatingActionButton) findViewById(R.id.float_prd_dimmerOn);

            SettingsStore store = new SettingsStore(this);
            // The dimmer button is shown only when the keep-screen-on setting is on; that setting
            // defaults to true.
            boolean keepscreen_on = store.getBoolean(SettingsStore.SettingKeys.keepscreenOnKey, true);
            if(keepscreen_on){
                float_dimmer.setVisibility(View.VISIBLE);
            }else{
                float_dimmer.setVisibility(View.GONE);
            }

            float_dimmer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Ignores clicks within 2000 ms of the last accepted one, so quick double taps
                    // do not create two dimmers.
                    if(SystemClock.elapsedRealtime() - lastDimmerClickTime >= 2000){
                        lastDimmerClickTime = SystemClock.elapsedRealtime();
                        showDimmer(dimmerDurationMs, true);
                    }
                }
            });

            //----------------------------------------------------------------
            // Set Timer
            //----------------------------------------------------------------
            startTimer();
        }
    }

    /**
     * Replaces any current dimmer with a new one. The button passes 10 s with auto countdown, and
     * the dimmer broadcast passes 0 without it. The added window flags turn the screen on and keep
     * it on while the activity is over the lock screen.
     */
    private void showDimmer(int duration, boolean isAutoCountdown){
        if(dimmerHelper != null){
            dimmerHelper.hide(false);
            dimmerHelper = null;
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

        dimmerHelper = new ScreenDimmer(Prd_Monitoring_Activity.this);
        dimmerHelper.setDuration(duration).setAutoCountdown(isAutoCountdown).show(new ScreenDimmer.DimmerListener() {
            @Override
            public void onDismiss() {

            }
        });
    }

    // Shows the state text and starts the countdown until the next capture
    private void startTimer(){
        // Capture callbacks can arrive after finish(); returning here keeps a finishing activity
        // from restarting the countdown.
        if(isFinishing() || isDestroyed() ) return;

        // Before the first round ends, the state text shows the test message; after it, the normal
        // monitoring text.
        if(!isDimmerPhase){
            if(stateText != null) stateText.setText(R.string.prd_activity_test_result_msg);
        }else{
            if(stateText != null) stateText.setText(R.string.prd_activity_state_start_monitoring);
        }

        timer.setVisibility(View.VISIBLE);
        // Resetting the base to now makes the tick listener measure each countdown from this call.
        timer.setBase(SystemClock.elapsedRealtime());
        timer.setOnChronometerTickListener(tickListener);
        timer.start();
    }

    /**
     * Outcome of one capture round; startMonitoring delivers at most one of these per round.
     */
    interface MonitorCallback
    {
        void onSuccess(int requestedCount);
        void onNoSending();
        void onError();
    }

    /**
     * Stores the callback in a field and forwards the capture events. Progress, no-targets and
     * error each pass their outcome on once and then clear the field, so later events of the same
     * round only update the UI. A new call replaces any callback still waiting. With no capture
     * object, nothing happens and the callback is never called.
     */
    private void startMonitoring(boolean isTestMode, MonitorCallback callback)
    {
        this.callback = callback;

        if(monitor != null){
            monitor.startRecording(isTestMode, new PrdCameraCapture.CaptureCallback() {
                @Override
                public void onProgress(int requestedCount) {
                    if(Prd_Monitoring_Activity.this.callback != null){
                        Prd_Monitoring_Activity.this.callback.onSuccess(requestedCount);
                        Prd_Monitoring_Activity.this.callback = null;
                    }
                }

                @Override
                public void onStart() {
                    showState(R.string.prd_activity_state_start_takepic);
                }

                @Override
                public void onFrameCaptured(int pos, int length) {
                    showState(R.string.prd_activity_state_finish_takepic);
                    refreshLabels(""+pos);
                    // In test mode the bar's maximum is 1; otherwise it is the length reported by
                    // the capture.
                    if(isTestMode){
                        updateProgress(pos, 1);
                    }else{
                        updateProgress(pos, length);
                    }
                }

                @Override
                public void onPreUpload() {
                    showState(R.string.prd_activity_state_start_uploading);
                }

                @Override
                public void onUploadSuccess() {
                    // After an upload, the labels and the progress reset to zero out of the
                    // configured count.
                    showState(R.string.prd_activity_state_finish_uploading);
                    refreshLabels("0");
                    updateProgress(0, defaultCount);
                }

                @Override
                public void onUploadComplete() {
                    showState(R.string.prd_activity_state_start_sending);
                }

                @Override
                public void onDispatched() {
                    showState(R.string.prd_activity_state_finish_sending);
                }

                @Override
                public void onNoTargets() {
                    showState(R.string.prd_activity_state_nosending);
                    if(Prd_Monitoring_Activity.this.callback != null){
                        Prd_Monitoring_Activity.this.callback.onNoSending();
                        Prd_Monitoring_Activity.this.callback = null;
                    }
                }

                @Override
                public void onError(Exception e) {
                    showState(R.string.prd_activity_state_error);
                    CrashReporter.recordException(e);
                    if(Prd_Monitoring_Activity.this.callback != null){
                        Prd_Monitoring_Activity.this.callback.onError();
                        Prd_Monitoring_Activity.this.callback = null;
                    }

                }
            });
        }
    }

    /**
     * Posts the text change to the UI thread, so capture callbacks can call it from any thread. It
     * does nothing once onDestroy has cleared stateText.
     */
    private void showState(int resource_id){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(stateText != null) stateText.setText(resource_id);
            }
        });
    }


    // Reloads the settings and updates the count and interval labels
    public void refreshLabels(String requestCount)
    {
        // Re-reading settings here means a changed interval or count shows in the labels and the
        // next countdown without a restart.
        intervalMinutes = loadIntervalMinutes();
        defaultCount = loadCount();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The null checks cover calls that arrive after onDestroy has cleared the views.
                if (countText != null)
                    countText.setText(getString(R.string.prd_activity_count, requestCount, defaultCount+""));
                if (intervalText != null)
                    intervalText.setText(getString(R.string.prd_activity_interval, intervalMinutes+""));
            }
        });
    }

    public void updateProgress(int pos, int length)
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The maximum is set before the progress because ProgressBar clamps progress to
                // its current maximum.
                progressBar.setMax(length);
                progressBar.setProgress(pos);
            }
        });
    }

    //------------------------------------------------------
    // ReceiverManager
    //------------------------------------------------------
    private class ActionReceiver extends BroadcastReceiver
    {
        /**
         * Each branch handles one of the four actions that ReceiverManager registers this receiver
         * for.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (intent.getAction().equals(ReceiverManager.PrdFilters.stopFilter))
            {
                Prd_Monitoring_Activity.this.finish();
            }
            else if (intent.getAction().equals(ReceiverManager.PrdFilters.restartFilter))
            {
                // Restart tears down the capture and resets isDimmerPhase, so the restarted cycle
                // begins again with the short test round.
                releaseMonitor();
                monitor = new PrdCameraCapture(Prd_Monitoring_Activity.this, surfaceView);
                boolean started = monitor.startCapture(new PrdCameraCapture.HolderListener(){
                    @Override
                    public void onSurfaceDestroyed(SurfaceHolder holder) {
                        finish();
                    }
                });
                if(!started)
                {
                    Toast.makeText(Prd_Monitoring_Activity.this, R.string.prd_activity_state_error, Toast.LENGTH_SHORT).show();
                    Prd_Monitoring_Activity.this.finish();
                    return;
                }
                startTimer();
            }
            else if (intent.getAction().equals(ReceiverManager.PrdFilters.restartCamFilter))
            {
                // reconnect Firebase before updating the state
                CrashReporter.logField(TAG, "Firebase goOnline");
                // Reconnects the database client before the report flag is written below.
                FirebaseDatabase.getInstance().goOnline();

                AppPrefs prefStore = new AppPrefs(context);
                final String userId = prefStore.getUserIdOrExit();
                final String deviceNick = DeviceUtils.getAndroidId(context);
                UserDatabase db = new UserDatabase();
                // Once the write of the false report flag completes, whether or not it succeeded,
                // this sends the off message back to the sender, finishes and launches camera
                // mode.
                db.setReportPicEnable(userId, deviceNick,false, new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        String content= GcmMessageSender.GcmHeaders.returnPeriodState +","
                                +context.getString(R.string.periodic_monitoring_remote_return_off);
                        GcmMessageSender msender = new GcmMessageSender(context);
                        msender.sendMessageBackToSender(context, content);

                        Prd_Monitoring_Activity.this.finish();
                        Restart_CameraMode_Activity.Launcher.start(Prd_Monitoring_Activity.this);
                    }
                });
            }else if (intent.getAction().equals(ReceiverManager.PrdFilters.dimmerStartFilter)){
                // A broadcast dimmer uses duration 0 with no auto countdown.
                showDimmer(0, false);
            }
        }
    }

    //----------------------------------------------------------------
    // Load Settings
    //----------------------------------------------------------------
    public long loadIntervalMinutes()
    {
        // Reads the interval in minutes as a string, defaulting to "60"; a non-numeric value makes
        // Long.parseLong throw NumberFormatException.
        SettingsStore store = new SettingsStore(this);
        String t = store.getString(SettingsStore.SettingKeys.photoreportTimeKey, "60");
        return Long.parseLong(t);
    }

    public int loadCount()
    {
        // Photo count per interval, defaulting to "1"; the tick listener divides the interval by
        // this value.
        SettingsStore store = new SettingsStore(this);
        String t = store.getString(SettingsStore.SettingKeys.timelapsePhotocountKey, "1");
        return Integer.parseInt(t);
    }

    //----------------------------------------------------------------
    // Interfaces
    //----------------------------------------------------------------
    @Override
    protected void onResume()
    {
        CrashReporter.logField(TAG, "onResume()");
        super.onResume();
        if (screenHelper == null)
        {
            screenHelper = new OrientationHelper();
        }
        // Enabled on each resume and disabled only in onDestroy.
        screenHelper.enable(this, this);
    }

    @Override
    protected void onPause()
    {
        CrashReporter.logField(TAG, "onPause()");
        super.onPause();
    }

    @Override
    protected void onUserLeaveHint()
    {
        super.onUserLeaveHint();
    }

    @Override
    protected void onDestroy()
    {
        CrashReporter.logField(TAG, "onDestroy()");

        // Hides the dimmer only if it is still dimmed, then drops the reference.
        if(dimmerHelper != null){
            if(dimmerHelper.isDimmed()) dimmerHelper.hide();
            dimmerHelper = null;
        }

        if (receiverManager != null)
        {
            receiverManager.unregister(Prd_Monitoring_Activity.this);
            receiverManager = null;
        }

        if (screenHelper != null)
        {
            screenHelper.disable();
            screenHelper = null;
        }

        // Stops the timer and the camera capture and frees captured bitmaps before the remote
        // state is updated.
        releaseMonitor();

        // Update CAM_STATE
        AppPrefs prefStore = new AppPrefs(this);
        String userId = prefStore.getUserIdOrExit();
        String deviceNick = DeviceUtils.getAndroidId(this);
        // Writes the report flag as false. When the write completes, this calls
        // DeviceMessenger.sendReload and sends the off message back to the sender.
        new UserDatabase().setReportPicEnable(userId, deviceNick, false, new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                if (task.isComplete()) {
                    new DeviceMessenger().sendReload(Prd_Monitoring_Activity.this);

                    String content= GcmMessageSender.GcmHeaders.returnPeriodState +","
                            +getString(R.string.periodic_monitoring_remote_return_off);
                    GcmMessageSender msender = new GcmMessageSender(Prd_Monitoring_Activity.this);
                    msender.sendMessageBackToSender(Prd_Monitoring_Activity.this, content);
                }
            }
        });
        String toastDisplay = LocaleText.chooseByLanguage(this, "정기 감시를 종료합니다.", "Stop Periodic Monitoring");
        Toast.makeText(this, toastDisplay, Toast.LENGTH_SHORT).show();

        // Views are dropped so that late calls to showState and refreshLabels skip them.
        intervalText = null;
        countText = null;
        stateText = null;
        surfaceView = null;
        isRunning = false;

        super.onDestroy();

        // The finish listener runs last, after super.onDestroy.
        notifyFinishListener();
    }

    // release resources
    private void releaseMonitor(){
        if(timer != null) timer.stop();
        if (monitor != null)
        {
            monitor.stopCapture();
            monitor.clearBitmaps();
            monitor = null;
        }
        isDimmerPhase = false;
    }
    //----------------------------------------------------------------
    // Event Listener onKeyUp/Down
    //----------------------------------------------------------------
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // BACK is consumed on key down, so the default back handling never runs; the close happens
        // on key up.
        boolean isHandled = false;
        switch (keyCode)
        {
            case KeyEvent.KEYCODE_BACK:
                CrashReporter.logField(TAG, "onKeyDown()");
                isHandled = true;
                break;
            default:
                isHandled = super.onKeyDown(keyCode, event);
                break;
        }
        return isHandled;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        boolean isHandled = false;
        switch (keyCode)
        {
            case KeyEvent.KEYCODE_BACK:
                CrashReporter.logField(TAG, "onKeyUp() > keyPress_Close()");
                // Releasing the back key goes through the same debounced close path as the close
                // button.
                handleCloseKey();
                isHandled = true;
                break;
            default:
                isHandled = super.onKeyUp(keyCode, event);
                break;
        }
        return isHandled;
    }

    /**
     * Finishes this activity and opens the main activity, at most once per 2000 ms of elapsed
     * realtime.
     */
    private void handleCloseKey()
    {
        // ignore repeated presses within 2 seconds
        if (SystemClock.elapsedRealtime() - lastCloseTime >= 2000)
        {
            lastCloseTime = SystemClock.elapsedRealtime();
            CrashReporter.logField(TAG, "keyPress_Close()");
            // 1. close this activity
            finish();
            // 2. open the main activity
            MainReceiverRegistry.MainNavigator.openMainActivity(Prd_Monitoring_Activity.this);
        }
    }
}
