/*
 * Plays one CCTV video given as a content Uri parcelable extra. It shows the file's resolved
 * display name when one can be found and shares that same Uri. The flow matches the path-based
 * player: onCreate binds the views, handleIntent reads the Uri, playVideo attaches a controller
 * that is shown once the player is prepared, and onNewIntent repeats that flow. Ads load for
 * non-premium users only. Here the launcher adds no task flags and exit only finishes, so the user
 * returns to whatever screen started the player.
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

import androidx.appcompat.app.AppCompatActivity;

import com.code.bluegeny.myhomeview.ads.admob_2040.AdBanner;
import com.code.bluegeny.myhomeview.ads.admob_2040.AdLayoutUtil;
import com.code.bluegeny.myhomeview.ads.InterstitialAd2;

import adlistener.AdCallback;
import files.UriNameResolver;
import com.code.bluegeny.myhomeview.firebase.AnalyticsLogger;
import com.code.bluegeny.myhomeview.firebase.CrashReporter;
import com.code.bluegeny.myhomeview.billing.IapManager;
import com.code.bluegeny.myhomeview.R;

public class VideoPlay_CCTV_Activity_AndroidQ extends AppCompatActivity {

    private RelativeLayout rootLayout;
    private MediaController mediaController;
    private UniverseVideoView videoView;
    private Uri videoUri;
    private TextView pathText;

    private InterstitialAd2 interstitialAd;
    private AdBanner bannerAd;
    private LinearLayout adContainer;

    /**
     * Static, so they reflect the latest instance. isForeground is true between onCreate/onResume
     * and onPause or onDestroy; isAlive is true from onCreate until onDestroy.
     */
    public static boolean isForeground = false;
    public static boolean isAlive = false;

    public abstract static class CctvUriLauncher {

        /**
         * With no task flags the player is stacked on the caller's task, which is why exit can
         * simply finish.
         */
        public static void start(Context context, Uri videoUri) {

            Intent intent = new Intent(context, VideoPlay_CCTV_Activity_AndroidQ.class);
            intent.putExtra("CCTV_VIDEO_FILE_URI", videoUri);
            context.startActivity(intent);
        }

    }

    /**
     * Premium users get the container hidden and the ad references dropped; other users get the
     * banner instance reused and a new interstitial loaded after the old one is destroyed.
     */
    private void loadAds() {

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
                            // The banner result may arrive after the activity has closed, so the
                            // layout is adjusted only while it is still live.
                            if (!isActivityAlive()) return;
                            AdLayoutUtil.adjustLayout(adContainer);
                        }
                    });

            // Destroys any earlier interstitial before replacing it, so only one is held.
            if (interstitialAd != null) {
                interstitialAd.destroy();
                interstitialAd = null;
            }

            interstitialAd = new InterstitialAd2("GN_VideoPlay_CCTV_Act", this);
            interstitialAd.load(getString(R.string.admob_unit_id_full_main));
        }
    }

    /**
     * Skips playback once the view has been released in onDestroy or the activity is closing.
     */
    private void playVideo(Uri vidUri) {
        if (videoView == null) return;
        if (isDestroyed() || isFinishing()) return;

        // create the media controller
        mediaController = new MediaController(this);
        // Each call creates a new controller and gives the view the Uri directly, with no path
        // conversion.
        videoView.setVideoURI(vidUri);

        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // The prepared callback is asynchronous and is ignored after finish().
                if (!isActivityAlive()) return;

                if (mediaController != null) {
                    // resize the view to the video's dimensions
                    if (mp != null && videoView != null) {
                        int videoWidth = mp.getVideoWidth();
                        int videoHeight = mp.getVideoHeight();
                        // Sizes the view from the decoded width and height reported by the player.
                        videoView.setVideoSize(videoWidth, videoHeight);
                    }
                    // A timeout of 0 keeps the controls visible until they are hidden, with no
                    // automatic dismissal.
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
    }

    private void handleIntent() {

        Intent intent = getIntent();
        if (intent != null) {
            // Returns null when the extra is missing, for example when the activity was not
            // started through CctvUriLauncher.
            videoUri = (Uri) intent.getParcelableExtra("CCTV_VIDEO_FILE_URI");

            // The name is used only for the label. When it cannot be resolved the label is hidden,
            // rather than showing the prefix alone.
            String filename = new UriNameResolver().getFileName(this, videoUri);

            if (filename != null) {
                String result = getString(R.string.video_path_prefix) + filename;
                pathText.setText(result);
                pathText.setVisibility(View.VISIBLE);

            } else {
                pathText.setVisibility(View.GONE);
            }
            playVideo(videoUri);
        }
    }

    private boolean isActivityAlive() {
        return !isDestroyed() && !isFinishing();
    }

    /**
     * Every path ends in finish(). With a loaded interstitial the finish waits until the ad
     * closes; otherwise it happens at once.
     */
    public void exit() {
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
                            }
                        }
                );
            } else {
                finish();
            }

        } else {
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only forwards to the superclass; no result is handled here.
        super.onActivityResult(requestCode, resultCode, intent);

    }

    @Override
    public void onBackPressed() {
        CrashReporter.log("GN_VideoPlay_CCTV_Act", "onBackPressed()");
        exit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_video_play_uri, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.

        int id = item.getItemId();

        if (id == android.R.id.home) {
            CrashReporter.log("GN_VideoPlay_CCTV_Act", "onOptionsItemSelected() : Home Button -> finish()");
            exit();
        } else if (id == R.id.menu_share_video_uri) {
            CrashReporter.log("GN_VideoPlay_CCTV_Act", "onOptionsItemSelected() : share videofile");
            // Shares the Uri received at launch as is, and the read grant below lets the chosen
            // app open it.
            Intent share = new Intent();
            share.setAction(Intent.ACTION_SEND);
            share.putExtra(Intent.EXTRA_TEXT, "Text");                  // Text
            share.putExtra(Intent.EXTRA_STREAM, videoUri);   // URI
            share.setType("video/*");

            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            share.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);

            startActivity(Intent.createChooser(share, getString(R.string.share_video_msg)));
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Crash reporting is set up before its first log call.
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

        // The views must be bound before handleIntent, which fills pathText and plays in
        // videoView.
        rootLayout = (RelativeLayout) findViewById(R.id.video_root_layout);
        videoView = (UniverseVideoView) findViewById(R.id.video_view);

        adContainer = (LinearLayout) findViewById(R.id.ad_container);
        pathText = (TextView) findViewById(R.id.video_path_text);

        // Playback starts before the ads are requested.
        handleIntent();
        loadAds();
    }


    @Override
    protected void onDestroy() {
        CrashReporter.log("GN_VideoPlay_CCTV_Act", "onDestroy()");

        if (videoView != null) {
            // Releases the player. Nulling the view makes later playVideo calls and late prepared
            // callbacks do nothing.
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

        // Cleared only after the superclass teardown has run.
        isAlive = false;
        isForeground = false;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        CrashReporter.log("GN_VideoPlay_CCTV_Act", "onNewIntent()");
        super.onNewIntent(intent);

        if (intent != null) {
            // Uses the newly delivered intent, resolving and playing its Uri the same way
            // handleIntent does.
            videoUri = (Uri) intent.getParcelableExtra("CCTV_VIDEO_FILE_URI");

            String filename = new UriNameResolver().getFileName(this, videoUri);

            if (filename != null) {
                String result = getString(R.string.video_path_prefix) + filename;
                pathText.setText(result);
                pathText.setVisibility(View.VISIBLE);

            } else {
                pathText.setVisibility(View.GONE);
            }
            playVideo(videoUri);
        }
    }

    @Override
    protected void onPause() {
        CrashReporter.log("GN_VideoPlay_CCTV_Act", "onPause()");
        super.onPause();
        // Only foreground state changes here; isAlive remains true until onDestroy.
        isForeground = false;

    }

    @Override
    protected void onResume() {
        CrashReporter.log("GN_VideoPlay_CCTV_Act", "onResume()");
        super.onResume();
        // isAlive is set again because another instance's onDestroy may have cleared the shared
        // static.
        isAlive = true;
        isForeground = true;
    }

}
