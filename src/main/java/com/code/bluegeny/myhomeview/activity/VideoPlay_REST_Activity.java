/*
 * Plays a video from the user's Google Drive in a full-screen screen once Firebase reports a
 * signed-in user. onCreate builds the views and registers the activity as an auth listener. The
 * first callback with a user checks the Google sign-in and sets up usageChecker, then decides on
 * banner ads through checkPremium, then calls downloadVideo with the file ID from the intent.
 * onStart and onNewIntent can also start downloads. downloadVideo does nothing useful until
 * usageChecker exists, and the finished file's path in localVideoPath is read both by the onStart
 * guard and by the downloader's cleanup callback.
 */
package com.code.bluegeny.myhomeview.activity;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.code.bluegeny.myhomeview.Constants;
import com.code.bluegeny.myhomeview.R;
import com.code.bluegeny.myhomeview.ads.BannerAd;
import gdrive.DownloadListener;
import gdrive.DriveAccountInit;
import gdrive.DriveDownloader;
import com.code.bluegeny.myhomeview.billing.PremiumChecker;
import com.code.bluegeny.myhomeview.firebase.AnalyticsLogger;
import com.code.bluegeny.myhomeview.firebase.CrashReporter;
import com.code.bluegeny.myhomeview.firebase.DeviceUtils;
import com.code.bluegeny.myhomeview.firebase.model.PurchaseInfo;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;

import java.io.IOException;
import java.util.Locale;

public class VideoPlay_REST_Activity extends AppCompatActivity implements FirebaseAuth.AuthStateListener {
    /**
     * Tag passed to every CrashReporter call in this activity.
     */
    private static String _TAG = "GN_VideoPlay_REST_Act";

    private FrameLayout adsContainer;
    private LinearLayout progressLayout;
    private ProgressBar loadingProgress;
    private ProgressBar downloadProgress;
    private TextView fileNameText;
    private TextView deviceNameText;
    private VideoView videoView;

    private BannerAd bannerAd;

    // Toolbar
    private Toolbar toolbar;

    /**
     * Created in checkGoogleSignIn; downloadVideo only starts a Drive download while this is
     * non-null, and it supplies the Drive client for that download.
     */
    private DriveAccountInit usageChecker;

    /**
     * Local path of the finished download; null until onFileComplete sets it, after which onStart
     * will not download again and onCleanup deletes this file.
     */
    private String localVideoPath = null;

    // Intent로 전달 받는 동영상 key값
    public static class IntentExtras {
        /**
         * Extra keys a caller must use: the Drive file ID of the video and the device name shown
         * above it.
         */
        public static String videoFileIdKey = "VIDEO_FILEID";
        public static String deviceNameKey = "DEVICE_NAME";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        CrashReporter.init(this);
        CrashReporter.log(_TAG, "onCreate()");
        // Window features must be requested before setContentView adds content, so this order is
        // required.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_motion_video_play_layout);

        // 툴바 생성
        toolbar = findViewById(R.id.toolbar_video_play);
        toolbar.setTitle(getString(R.string.motion_videoplay_title));
        setSupportActionBar(toolbar);

        localVideoPath = null;
        videoView = findViewById(R.id.videoView_videoplay);
        adsContainer = findViewById(R.id.framelayout_videoplay_adscontrainer);
        // Hidden until checkPremium's result decides whether a banner goes here.
        adsContainer.setVisibility(View.INVISIBLE);

        // Prograss Bar for Download
        downloadProgress = findViewById(R.id.progressBar_videoplay_download);
        downloadProgress.setProgress(0);
        progressLayout = findViewById(R.id.linearlayout_video_progress);
        // Shown only while a download runs; onStart reads its visibility to tell whether a
        // download is already under way.
        progressLayout.setVisibility(View.GONE);

        loadingProgress = findViewById(R.id.progressBar_videoplay_loading);
        // Spinner shown while waiting for sign-in; downloadVideo swaps it for the progress layout.
        loadingProgress.setVisibility(View.VISIBLE);

        fileNameText = findViewById(R.id.textView_videoplay_filename);
        deviceNameText = findViewById(R.id.textView_videoplay_devicename);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowHomeEnabled(true);      // 홈버튼 표시
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Initialize Firebase Auth
        CrashReporter.log(_TAG, "Firebase goOnline");
        FirebaseDatabase.getInstance().goOnline();
        FirebaseAuth mAuth = FirebaseAuth.getInstance();
        if ( mAuth == null ) {
            CrashReporter.logError(_TAG, "onCreate()", "mAuth==null");
            CrashReporter.reportError(_TAG, "onCreate()", "mAuth==null");
            Toast.makeText(this, R.string.login_fail_msg, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        // Firebase calls the listener with the current state after it is registered and again on
        // sign-in changes, so the rest of setup continues in onAuthStateChanged.
        mAuth.addAuthStateListener(this);
    }

    @Override
    public void onAuthStateChanged(FirebaseAuth firebaseAuth) {
        try {
            if (firebaseAuth.getCurrentUser() != null) {             // 유저가 들어오면 동작
                // Removed at once so later auth changes do not repeat the setup and start a second
                // download.
                FirebaseAuth.getInstance().removeAuthStateListener(this);     // 로그인 검증이 되면, 더이상 리스너는 필요 없음
                // Must run before downloadVideo below, because it creates usageChecker; without it
                // the download would be skipped.
                checkGoogleSignIn();
                checkPremium();
                Intent intent = getIntent();
                if (intent != null) {
                    String videoId = intent.getStringExtra(IntentExtras.videoFileIdKey);
                    String deviceName = intent.getStringExtra(IntentExtras.deviceNameKey);

                    String deviceString = getString(R.string.detected_device) + deviceName;
                    deviceNameText.setText(deviceString);

                    // A missing or empty ID leaves the screen with only the device name and no
                    // download.
                    if (videoId != null && !videoId.isEmpty()) {
                        downloadVideo(videoId, Constants.downloadFolder);
                    }
                }
            } else {
                CrashReporter.logError(_TAG, "onCreate()", "mAuth==null");
                CrashReporter.reportError(_TAG, "onAuthStateChanged()", "mAuth==null");
                Toast.makeText(this, R.string.login_fail_msg, Toast.LENGTH_SHORT).show();
                finish();
            }
        } catch (Exception e) {
            CrashReporter.logException(e);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Also runs on first launch, normally before the auth callback, when usageChecker is still
        // null and the guard below skips the download. This reads the launching intent, since
        // onNewIntent does not replace it.
        Intent intent = getIntent();
        if (intent != null) {
            String videoId = intent.getStringExtra(IntentExtras.videoFileIdKey);
            String deviceName = intent.getStringExtra(IntentExtras.deviceNameKey);

            String deviceString = getString(R.string.detected_device) + deviceName;
            deviceNameText.setText(deviceString);

            // Only once onAuthStateChanged has set up the usage checker, and only while no
            // download is under way (its progress shown) or done.
            if (videoId != null && !videoId.isEmpty() && usageChecker != null
                    && localVideoPath == null && progressLayout.getVisibility() != View.VISIBLE) {
                downloadVideo(videoId, Constants.downloadFolder);
            }
        }
    }

    /**
     * Finishes the activity when there is no last signed-in Google account. Otherwise it reuses or
     * creates usageChecker and initialises it with a callback that reports usage or auth problems
     * as toasts.
     */
    private void checkGoogleSignIn() {
        GoogleSignInAccount signInAccount = GoogleSignIn.getLastSignedInAccount(this);
        if (signInAccount == null) {
            Toast.makeText(this, R.string.need_relogin, Toast.LENGTH_SHORT).show();
            CrashReporter.reportWarning(_TAG, "onCreate()", "Google Signin account == NULL" );
            finish();
            return;
        }

        // DriveAccountInit Init
        if (usageChecker == null) {
            usageChecker = new DriveAccountInit();
        }
        usageChecker.init(this, new DriveAccountInit.UsageCallback() {
            @Override
            public void onUsage(double totalUsage) {//계산된 application usage 반영
                //set App Usage and show it
                double remain = 100.0 - totalUsage;
                String usageStr = "Total Usage = " + String.format(Locale.US,"%.1f",(remain))+"%";
                Toast.makeText(VideoPlay_REST_Activity.this, usageStr, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onError(Exception e) {
                // Only an auth error the user can fix gets a message, and only while the activity
                // is still alive; plain IO errors and other errors are ignored.
                if ( e instanceof UserRecoverableAuthIOException ) {
                    if ( !isDestroyed() && !isFinishing())
                        Toast.makeText(VideoPlay_REST_Activity.this, R.string.warning_google_drive_authorization, Toast.LENGTH_SHORT).show();
                } else if ( e instanceof IOException) {
                } else {
                    // No recovery.
                }
            }
        });
    }

    /**
     * Premium users get no ads. Everyone else gets the container made visible and a banner loaded
     * with the two ad unit IDs.
     */
    private void checkPremium() {
        // Check Premium
        PremiumChecker premiumChecker = new PremiumChecker();
        premiumChecker.check(this, new PremiumChecker.PremiumListener() {
            @Override
            public void onReceipt(PurchaseInfo user) {
                // A null receipt is treated as non-premium, so the banner is shown.
                if (user != null && user.premium_state) {
                    adsContainer.setVisibility(View.INVISIBLE);
                    bannerAd = null;
                } else {
                    adsContainer.setVisibility(View.VISIBLE);
                    bannerAd = new BannerAd(VideoPlay_REST_Activity.this, adsContainer,
                            getString(R.string.facebook_ad_unit_id_banner),
                            getString(R.string.admob_unit_id_main_banner));
                    bannerAd.load();
                }
            }

            @Override
            public void onError(DatabaseError error) {
                // On a database error the container keeps its state from onCreate, invisible, so
                // no banner appears.
                CrashReporter.reportError(_TAG, "Check_Premium", error.getMessage());
            }
        });
    }

    /**
     * Starts a download for the new intent's video right away. downloadVideo still skips the Drive
     * call if usageChecker has not been created yet.
     */
    @Override
    protected void onNewIntent(Intent intent){
        super.onNewIntent(intent);
        if ( intent != null ) {
            String videoId = intent.getStringExtra(IntentExtras.videoFileIdKey);
            String deviceName = intent.getStringExtra(IntentExtras.deviceNameKey);

            String deviceString = getString(R.string.detected_device) + deviceName;
            deviceNameText.setText(deviceString);

            if ( videoId != null && !videoId.isEmpty()) {
                downloadVideo(videoId, Constants.downloadFolder);
            }
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home finishes the activity; every item still goes to the superclass.
        switch ( item.getItemId() ) {
            // 액션바의 홈버튼 클릭 시
            case android.R.id.home:
                CrashReporter.log(_TAG, "onOptionsItemSelected() : Home Button -> finish()");
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        CrashReporter.log(_TAG, "onResume()");
        super.onResume();
    }

    @Override
    protected void onPause() {
        CrashReporter.log(_TAG, "onPause()");
        super.onPause();
    }

    @Override
    protected void onDestroy(){
        CrashReporter.log(_TAG, "onDestroy()");
        // Also covers the case where no signed-in user was ever reported, so the listener was
        // never removed in onAuthStateChanged.
        FirebaseAuth.getInstance().removeAuthStateListener(this);
        super.onDestroy();
    }


    /**
     * Hides the spinner and shows the progress layout, then, if usageChecker is set, downloads the
     * file through DriveDownloader. The listener's UI changes are posted with runOnUiThread.
     * Callers pass Constants.downloadFolder as the second argument.
     */
    private void downloadVideo(String fileId, String deviceName){
        if ( fileId != null ) {
            CrashReporter.log(_TAG, "Download_MP4_File()");

            loadingProgress.setVisibility(View.GONE);
            progressLayout.setVisibility(View.VISIBLE);
            if ( usageChecker != null ) {
                DriveDownloader downloader = new DriveDownloader();
                downloader.download(usageChecker.getDrive(),
                        fileId, deviceName, new DownloadListener() {
                            @Override
                            public void onStart() {
                                // Nothing to do
                            }

                            @Override
                            public void onFileName(final String filename) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        String filestr = getString(R.string.file_name) + filename;
                                        fileNameText.setText(filestr);
                                    }
                                });
                            }

                            @Override
                            public void onProgress(final double progress) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The fraction is dropped by the cast, so 45.9 shows as
                                        // 45.
                                        downloadProgress.setProgress((int) progress);
                                    }
                                });
                            }

                            @Override
                            public void onFileComplete(String path) {
                                // Set before posting the UI work, so onCleanup and the onStart
                                // guard see the path even before playback starts.
                                localVideoPath = path;
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressLayout.setVisibility(View.GONE);

                                        MediaController mc = new MediaController(VideoPlay_REST_Activity.this);
                                        videoView.setVideoPath(path);

                                        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                                            @Override
                                            public void onPrepared(MediaPlayer mp) {
                                                // Looping is set once the player is prepared, so the
                                                // clip repeats until the screen closes.
                                                mp.setLooping(true);
                                            }
                                        });

                                        // Attaches on-screen play, pause and seek controls to the
                                        // view.
                                        videoView.setMediaController(mc);
                                        videoView.requestFocus();
                                        videoView.start();

                                        AnalyticsLogger.logEvent("MOTION_PLAY_VIDEO");
                                    }
                                });

                            }

                            @Override
                            public void onCleanup() {
                                // Deletes the downloaded file when the downloader asks for
                                // cleanup; nothing is deleted if no file has completed.
                                if (localVideoPath != null)
                                    DeviceUtils.deleteFile(VideoPlay_REST_Activity.this, localVideoPath);
                            }

                            @Override
                            public void onError(final Exception e) {
                                CrashReporter.logException(e);
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Avoids touching views or showing a toast once the
                                        // activity is going away.
                                        if (isFinishing() || isDestroyed())
                                            return;
                                        progressLayout.setVisibility(View.GONE);
                                        // String.valueOf turns a null message into the text "null"
                                        // so the toast call still gets a string.
                                        Toast.makeText(VideoPlay_REST_Activity.this, String.valueOf(e.getLocalizedMessage()), Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        });
            }
        } else {
            // A null ID is only reported; the views stay as they were.
            CrashReporter.reportWarning(_TAG, "Download_MP4_File()", "FileId==null");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

}
