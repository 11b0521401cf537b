/*
 * Plays one recorded CCTV video given as a file path string in the launching intent, shows that
 * path above the player and offers a share action. CctvLauncher starts the activity in a fresh
 * task. onCreate binds the views, then handleIntent reads the extra and playVideo wires a
 * MediaController that is shown once the player reports it is prepared; onNewIntent repeats the
 * same read-and-play steps. For non-premium users loadAds fills a banner and preloads an
 * interstitial, which exitWithAd shows before finishing and opening the main screen. The public
 * static flags mirror this activity's lifecycle.
 */
package com.code.bluegeny.myhomeview.activity.viewer_mode.video_play;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

import androidx.core.content.FileProvider;
import androidx.appcompat.app.AppCompatActivity;

import com.code.bluegeny.myhomeview.activity.viewer_mode.main_activity.MainActivity_Flipper;
import com.code.bluegeny.myhomeview.ads.admob_2040.AdBanner;
import com.code.bluegeny.myhomeview.ads.admob_2040.AdLayoutUtil;
import com.code.bluegeny.myhomeview.ads.InterstitialAd2;

import adlistener.AdCallback;
import com.code.bluegeny.myhomeview.firebase.AnalyticsLogger;
import com.code.bluegeny.myhomeview.firebase.CrashReporter;
import com.code.bluegeny.myhomeview.billing.IapManager;
import com.code.bluegeny.myhomeview.R;

public class VideoPlay_CCTV_Activity extends AppCompatActivity {

    private RelativeLayout rootLayout;
    private MediaController mediaController;
    private UniverseVideoView videoView;
    private String filePath;
    private TextView pathText;

    private InterstitialAd2 interstitialAd;
    private AdBanner bannerAd;
    private LinearLayout adContainer;

    /**
     * Static, so the flags describe the latest instance rather than each one: isForeground is true
     * from onCreate/onResume until onPause or onDestroy, and isAlive is true from onCreate until
     * onDestroy.
     */
    public static boolean isForeground = false;
    public static boolean isAlive = false;

    /**
     * Holds only a static helper, so being abstract just stops it from being instantiated.
     */
    public abstract static class CctvLauncher {

        public static void start(Context context, String filePath) {

            Intent intent = new Intent(context, VideoPlay_CCTV_Activity.class);
            intent.putExtra("CCTV_VIDEO_FILEPATH", filePath);
            // NEW_TASK lets a non-Activity context start the player, and CLEAR_TASK clears any
            // existing task for it first, so the player becomes the only activity in that task.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(intent);
        }
    }

    /**
     * Premium users get the ad container hidden and both ad references dropped; everyone else gets
     * the container shown, the banner instance reused and the interstitial replaced with a freshly
     * loaded one.
     */
    private void loadAds() {

        CrashReporter.log("GN_VideoPlay_CCTV_Act", "Check_Premium()");

        if (IapManager.isPremium()) {

            if (adContainer != null) {
                adContainer.setVisibility(View.GONE);
            }
            bannerAd = null;
            interstitialAd = null;

        } else {

            if (adContainer != null) {
                adContainer.setVisibility(View.VISIBLE);
            }

            // The banner object is created once and reused by later calls; only its load request
            // is repeated.
            if (bannerAd == null) {
                bannerAd = new AdBanner("GN_VideoPlay_CCTV_Act");
            }

            bannerAd.loadBanner(
                    this
                    , adContainer
                    , getString(R.string.admob_unit_id_main_banner)
                    , new AdBanner.AdBannerListener() {
                        @Override
                        public void onComplete(boolean requested) {
                            // The load result can arrive after the user has left, so the layout is
                            // adjusted only while the activity is still live.
                            if (!isActivityAlive()) return;
                            AdLayoutUtil.adjustLayout(adContainer);
                        }
                    });

            // Any earlier interstitial is destroyed before it is replaced, so at most one is held.
            if (interstitialAd != null) {
                interstitialAd.destroy();
                interstitialAd = null;
            }

            interstitialAd = new InterstitialAd2("GN_VideoPlay_CCTV_Act", this);
            interstitialAd.load(getString(R.string.admob_unit_id_full_main));
        }
    }

    /**
     * Returns without doing anything if the views are already released or the activity is closing,
     * which covers calls that arrive during teardown.
     */
    private void playVideo(String filepath) {
        if (videoView == null) return;
        if (isDestroyed() || isFinishing()) return;

        if (filepath != null) {
            // create the media controller
            mediaController = new MediaController(this);
            // A new controller is built on each call, so a replay from onNewIntent never reuses
            // the previous video's controller.
            videoView.setVideoPath(filepath);

            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // Preparation finishes asynchronously, possibly after finish(), so a dead
                    // activity is left untouched.
                    if (!isActivityAlive()) return;

                    if (mediaController != null) {
                        // resize the view to the video's dimensions
                        if (mp != null && videoView != null) {
                            int videoWidth = mp.getVideoWidth();
                            int videoHeight = mp.getVideoHeight();
                            // Passes the decoded dimensions, for example 1280 by 720, to the view
                            // so it can size itself to the clip.
                            videoView.setVideoSize(videoWidth, videoHeight);
                        }
                        // A timeout of 0 keeps the controller on screen until it is hidden,
                        // instead of letting it hide automatically.
                        mediaController.show(0);
                        mediaController.setVisibility(View.VISIBLE);
                    }
                }
            });

            // attach the media controller to the video view
            videoView.setMediaController(mediaController);

            videoView.requestFocus();
            // starts playing the video
            videoView.start();

            AnalyticsLogger.logEvent("CCTV_REC_VIDEOPLAY");

        } else {
            // A missing path is reported to the user and logged as an error; no playback is
            // attempted.
            Toast.makeText(getApplicationContext(), R.string.video_file_not_found, Toast.LENGTH_SHORT).show();
            CrashReporter.logError("GN_VideoPlay_CCTV_Act", "Open_MP4_FILE()", "filepath == null");
        }
    }

    private void handleIntent() {
        CrashReporter.log("GN_VideoPlay_CCTV_Act", "check_intent()");

        Intent intent = getIntent();
        if (intent != null) {
            // The extra is absent when the activity was not started through CctvLauncher, giving a
            // null path that playVideo then reports.
            filePath = intent.getStringExtra("CCTV_VIDEO_FILEPATH");

            String result = getString(R.string.video_path_prefix) + filePath;
            pathText.setText(result);

            playVideo(filePath);
        }
    }

    /**
     * Opens the main screen after this activity has finished; it is called only from exitWithAd.
     */
    private void goToMainActivity() {
        Intent mainActivity = new Intent(this, MainActivity_Flipper.class);
        mainActivity.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(mainActivity);
    }

    private boolean isActivityAlive() {
        return !isDestroyed() && !isFinishing();
    }

    /**
     * Every branch ends with finish() followed by the main screen. When an interstitial is loaded,
     * both steps wait for onAdClosed; when none is loaded, or ads are off, they happen at once.
     */
    public void exitWithAd() {
        if (interstitialAd != null) {

            CrashReporter.log("GN_VideoPlay_CCTV_Act", "show_full_Admob()");

            if (interstitialAd.isLoaded()) {
                interstitialAd.show(
                        this,
                        new AdCallback() {
                            @Override
                            public void onAdShown() {
                            }

                            @Override
                            public void onAdFailed() {
                            }

                            @Override
                            public void onAdClosed(boolean completed) {
                                finish();
                                goToMainActivity();
                            }
                        }
                );
            } else {
                finish();
                goToMainActivity();
            }

        } else {
            finish();
            goToMainActivity();
        }
    }

    /**
     * Only forwards to the superclass; this activity starts nothing that returns a result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

    }

    @Override
    public void onBackPressed() {
        CrashReporter.log("GN_VideoPlay_CCTV_Act", "onBackPressed()");
        exitWithAd();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_video_play, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.

        int id = item.getItemId();

        if (id == android.R.id.home) {
            CrashReporter.log("GN_VideoPlay_CCTV_Act", "onOptionsItemSelected() : Home Button -> finish()");
            exitWithAd();
        } else if (id == R.id.menu_share_video) {
            CrashReporter.log("GN_VideoPlay_CCTV_Act", "onOptionsItemSelected() : share videofile");

            // Sharing needs a path; without one the menu action is consumed and only a toast is
            // shown.
            if (filePath == null) {
                Toast.makeText(getApplicationContext(), R.string.video_file_not_found, Toast.LENGTH_SHORT).show();
                return true;
            }
            Uri share_uri = Uri.parse(filePath);
            if (share_uri.getScheme() == null) {
                // A plain path is shared as the app's FileProvider content Uri: a file:// Uri may not leave the app.
                share_uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", new File(filePath));
            }

            Intent share = new Intent();
            share.setAction(Intent.ACTION_SEND);
            share.putExtra(Intent.EXTRA_TEXT, "Text");                  // Text
            share.putExtra(Intent.EXTRA_STREAM, share_uri);   // URI
            share.setType("video/*");
            // Grants the chosen receiving app read access to the shared content Uri for this send.
            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            share.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
            startActivity(Intent.createChooser(share, getString(R.string.share_video_msg)));
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Crash reporting is initialised before its first log call.
        CrashReporter.init(this);
        CrashReporter.log("GN_VideoPlay_CCTV_Act", "onCreate()");
        setContentView(R.layout.activity_video_play_cctv);
        setTitle(R.string.video_play_title);

        isAlive = true;
        isForeground = true;

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        // The views must be bound before handleIntent, which writes pathText and needs videoView
        // for playback.
        rootLayout = (RelativeLayout) findViewById(R.id.video_root_layout);
        videoView = (UniverseVideoView) findViewById(R.id.video_view);
        adContainer = (LinearLayout) findViewById(R.id.ad_container);
        pathText = (TextView) findViewById(R.id.video_path_text);

        // The video is started first, and ads load afterwards.
        handleIntent();
        loadAds();
    }


    @Override
    protected void onDestroy() {
        CrashReporter.log("GN_VideoPlay_CCTV_Act", "onDestroy()");
        if (videoView != null) {
            // suspend releases the player. Nulling the view also makes any later playVideo call
            // and any late prepared callback skip their work.
            videoView.suspend();
            videoView = null;
        }
        mediaController = null;
        if (interstitialAd != null) {
            interstitialAd.destroy();
            interstitialAd = null;
        }

        if (bannerAd != null) {
            bannerAd.destroy();
            bannerAd = null;
        }
        super.onDestroy();
        // The static flags are cleared only after the superclass has finished tearing down.
        isAlive = false;
        isForeground = false;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        CrashReporter.log("GN_VideoPlay_CCTV_Act", "onNewIntent()");
        super.onNewIntent(intent);

        if (intent != null) {
            // Replays using the intent just delivered, with the same steps as handleIntent.
            filePath = intent.getStringExtra("CCTV_VIDEO_FILEPATH");

            String result = getString(R.string.video_path_prefix) + filePath;
            pathText.setText(result);

            playVideo(filePath);
        }
    }

    @Override
    protected void onPause() {
        CrashReporter.log("GN_VideoPlay_CCTV_Act", "onPause()");
        super.onPause();
        // isAlive stays true while paused; only onDestroy clears it.
        isForeground = false;

    }

    @Override
    protected void onResume() {
        CrashReporter.log("GN_VideoPlay_CCTV_Act", "onResume()");
        super.onResume();
        // isAlive is set again in case a newer instance's onDestroy cleared the shared static.
        isAlive = true;
        isForeground = true;
    }
}
