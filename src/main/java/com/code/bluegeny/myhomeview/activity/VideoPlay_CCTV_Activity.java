/*
 * Plays one recorded video from a plain file path handed over in the intent extra
 * "CCTV_VIDEO_FILEPATH", shows that path under the player, and offers the file to other apps
 * through a share menu item. onCreate binds the views first. loadFileFromIntent then reads the
 * path and starts playback, and setupAds loads a banner and an interstitial unless ads have been
 * removed. A later intent to the running activity goes through onNewIntent and replays with the
 * new path. Back and the home arrow both leave through finishWithAd, which lets a loaded
 * interstitial run before the activity finishes; onDestroy releases both ads.
 */
package com.code.bluegeny.myhomeview.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.core.content.FileProvider;

import java.io.File;

import com.code.bluegeny.myhomeview.R;
import com.code.bluegeny.myhomeview.ads.admob_2040.AdHelper;
import com.code.bluegeny.myhomeview.ads.admob_2040.AdUtils;
import com.code.bluegeny.myhomeview.ads.admob_2040.InterstitialAd;
import com.google.android.gms.ads.AdView;
import base.BaseActivity;
import util.Analytics;
import util.AppLog;
import consent.AdsConsent;
import listener.AdListener;

public class VideoPlay_CCTV_Activity extends BaseActivity {

    /**
     * Path of the video now playing, set from each incoming intent and reused by the share item;
     * null when the extra was absent.
     */
    private String filePath;
    private VideoView videoView;
    private TextView fileLocationView;

    /**
     * Interstitial offered on exit. It is null when ads are removed or after onDestroy, and then
     * finishWithAd finishes at once.
     */
    private InterstitialAd interstitialAd;
    /**
     * Banner helper, created once in setupAds and reused by later calls; destroyed in onDestroy.
     */
    private AdHelper bannerAd;
    private LinearLayout adContainer;
    private AdView adView;

    /**
     * Starts this activity for one video. The extra key written here must match the one read in
     * loadFileFromIntent and onNewIntent.
     */
    public static class Launcher {
        public static void launch(Context context, String path) {
            Intent intent = new Intent(context, VideoPlay_CCTV_Activity.class);
            intent.putExtra("CCTV_VIDEO_FILEPATH",path);
            context.startActivity(intent);
        }
    }

    /**
     * Reads the path from the launching intent, shows it after the location label text, and plays
     * it. It must run after videoView and fileLocationView are bound in onCreate. A missing extra
     * leaves filePath null, and playVideo answers that with an error toast.
     */
    private void loadFileFromIntent() {
        Intent intent = getIntent();
        if (intent != null){
            filePath = intent.getStringExtra("CCTV_VIDEO_FILEPATH");
            String filelocation = getString(R.string.screenshot_file_loation) + filePath;
            fileLocationView.setText(filelocation);
            playVideo(filePath);
        }
    }


    /**
     * Guard for ad callbacks, which can arrive after the activity has started finishing; in that
     * case the loading indicator in adContainer is left alone.
     */
    private boolean isActive() {
        return !isDestroyed() && !isFinishing();
    }

    /**
     * With ads removed, both ad views are hidden and the references dropped, so finishWithAd skips
     * the interstitial. Otherwise the views are shown with a loading indicator, which the banner
     * callback hides once loading reports back.
     */
    private void setupAds() {
        if (AdsConsent.isAdsRemoved()) {
            if (adView != null) adView.setVisibility(View.GONE);
            if (adContainer != null) adContainer.setVisibility(View.GONE);
            bannerAd = null;
            if (interstitialAd != null) {
                interstitialAd = null;
            }
            return;
        }

        if (adView != null) adView.setVisibility(View.VISIBLE);
        if (adContainer != null) adContainer.setVisibility(View.VISIBLE);
        AdUtils.showLoading(this, adContainer);

        if (bannerAd == null) bannerAd = new AdHelper("GN_VideoPlay_CCTV_Act");
        bannerAd.loadBanner(adView, new AdHelper.AdCallback() {
            @Override
            public void onAdLoaded(boolean loaded) {
                if (!isActive()) return;
                AdUtils.hideLoading(adContainer);
            }
        });

        // Any earlier interstitial is destroyed before a new one is built, so repeated calls keep
        // only one instance loading.
        if (interstitialAd != null) {
            interstitialAd.destroy();
            interstitialAd = null;
        }
        interstitialAd = new InterstitialAd("GN_VideoPlay_CCTV_Act", this);
        interstitialAd.load(getString(R.string.admob_unit_full_after_connect));
    }



    /**
     * Plays the given path in videoView with a fresh MediaController. It returns silently when the
     * view is missing or the activity is ending. A null path is reported with a toast and an error
     * log instead of being handed to the player.
     */
    private void  playVideo(String filepath) {
        if (videoView == null || isDestroyed() || isFinishing()) {
            return;
        }

        if (filepath == null) {
            Toast.makeText(this, R.string.unscpecified_error, Toast.LENGTH_SHORT).show();
            AppLog.logError("GN_VideoPlay_CCTV_Act","Open_MP4_FILE()","filepath == null");
            return;
        }

        final MediaController controller =
                new MediaController(this);
        videoView.setVideoPath(filepath);
        // show(0) keeps the controls on screen with no timeout once the media is prepared, instead
        // of letting them hide after the default delay.
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                controller.show(0);
                controller.setVisibility(View.VISIBLE);
            }
        });
        videoView.setMediaController(controller);
        videoView.requestFocus();
        // Called before preparation completes; VideoView holds the request and begins playback
        // once the player is prepared.
        videoView.start();

        // Logged once for each playback attempt that reaches the player, including replays from
        // onNewIntent.
        Analytics.logEvent("CCTV_REC_VIDEOPLAY");
    }
    /**
     * Only delegates; no request codes are handled here.
     */
    @Override
    protected void onActivityResult(int RC, int RQC, Intent I) {
        super.onActivityResult(RC, RQC, I);
    }
    // Shows the interstitial ad if it is loaded and finishes afterwards.
    public void finishWithAd() {
        // There are three exits. With no interstitial, or one not yet loaded, the activity
        // finishes at once. A loaded one is shown, and the activity finishes only when it is
        // closed or fails to show, not on onAdShown.
        if (interstitialAd != null){
            AppLog.log("GN_VideoPlay_CCTV_Act", "show_full_Admob()");
            if (interstitialAd.isLoaded()) {
                interstitialAd.show(this, new AdListener() {
                    @Override
                    public void onAdClosed(boolean isWatched) {
                        VideoPlay_CCTV_Activity.this.finish();
                    }

                    @Override
                    public void onAdShown() {

                    }

                    @Override
                    public void onAdFailed() {
                        VideoPlay_CCTV_Activity.this.finish();
                    }
                });
            }
            else {
                finish();
            }
        }
        else {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        AppLog.log("GN_VideoPlay_CCTV_Act", "onBackPressed()");
        finishWithAd();
    }

    /**
     * Refits the player on rotation: in landscape the height fills the parent and the width wraps,
     * and in portrait the reverse. Any other orientation value leaves the layout as it was, and
     * nothing happens if the activity is ending or the view is not bound.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (isFinishing() || isDestroyed()) return;
        if (videoView == null) return;

        ViewGroup.LayoutParams params = videoView.getLayoutParams();

        switch (newConfig.orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                params.height = ViewGroup.LayoutParams.MATCH_PARENT;
                videoView.setLayoutParams(params);
                break;
            case Configuration.ORIENTATION_PORTRAIT:
                params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                videoView.setLayoutParams(params);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLog.init(this);
        AppLog.log("GN_VideoPlay_CCTV_Act","onCreate()");

        // The views must be bound before loadFileFromIntent and setupAds run, since both use them.
        setContentView(R.layout.activity_videoplay_cctv_layout);
        setTitle(R.string.recorded_video);
        if (getSupportActionBar() != null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        videoView = (VideoView) findViewById(R.id.videoView_cctv_videoplay);

        adContainer = (LinearLayout) findViewById(R.id.linearLayout_adview_cctv_videoplay);
        adView = findViewById(R.id.adView_videoplay_cctv_activity);
        // Invisible keeps the ad's space reserved until setupAds picks VISIBLE or GONE.
        adView.setVisibility(View.INVISIBLE);


        fileLocationView = (TextView) findViewById(R.id.textView_videoplay_file_location);
        loadFileFromIntent();
        setupAds();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_videoplay_cctv, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        AppLog.log("GN_VideoPlay_CCTV_Act","onDestroy()");
        // Both ads are destroyed and cleared after the framework teardown, so any later
        // finishWithAd call finishes directly.
        super.onDestroy();
        if (interstitialAd != null) {
            interstitialAd.destroy();
            interstitialAd = null;
        }
        if (bannerAd != null) {
            bannerAd.destroy();
            bannerAd = null;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        AppLog.log("GN_VideoPlay_CCTV_Act","onNewIntent()");
        super.onNewIntent(intent);
        if (intent != null){
            filePath = intent.getStringExtra("CCTV_VIDEO_FILEPATH");
            String filelocation = getString(R.string.screenshot_file_loation) + filePath;
            fileLocationView.setText(filelocation);
            playVideo(filePath);
        }
    }

    /**
     * The home arrow leaves through finishWithAd, like back. The share item sends filePath as a
     * video stream through the system chooser, and without a path it shows a toast and returns
     * true, marking the item handled. Every item also reaches the superclass at the end.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        if (item.getItemId() == android.R.id.home) {
            AppLog.log("GN_VideoPlay_CCTV_Act", "onOptionsItemSelected() : Home Button -> finish()");
            finishWithAd();
        }
        else if (item.getItemId() == R.id.share_videofile){
            AppLog.log("GN_VideoPlay_CCTV_Act","onOptionsItemSelected() : share videofile");

            if (filePath == null) {
                Toast.makeText(getApplicationContext(), R.string.video_file_not_found, Toast.LENGTH_SHORT).show();
                return true;
            }
            // A plain path is sent as the app's FileProvider content Uri, with a read grant: a
            // file:// Uri may not leave the app. The fixed text "Text" goes along with the stream.
            Uri uri = Uri.parse(filePath);
            if (uri.getScheme() == null) {
                uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", new File(filePath));
            }
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);

            sendIntent.putExtra(Intent.EXTRA_TEXT, "Text");
            sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
            sendIntent.setType("video/*");
            sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
            startActivity(Intent.createChooser(sendIntent, getString(R.string.share_video_msg)));
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * onPause and onResume only log the lifecycle step before delegating.
     */
    @Override
    protected void onPause() {
        AppLog.log("GN_VideoPlay_CCTV_Act","onPause()");
        super.onPause();
    }
    @Override
    protected void onResume() {
        AppLog.log("GN_VideoPlay_CCTV_Act","onResume()");
        super.onResume();
    }

}
