/*
 * Plays one recorded video given as a content Uri in the parcelable extra "CCTV_VIDEO_FILE_URI",
 * shows a readable path for it when one can be derived, and shares the same Uri with other apps.
 * onCreate binds the views first. loadFileFromIntent then reads the Uri and starts playback, and
 * setupAds loads a banner and an interstitial unless ads have been removed. onNewIntent repeats
 * the load for a new Uri on the running activity. Back and the home arrow leave through
 * finishWithAd, which lets a loaded interstitial run first; onDestroy releases both ads.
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
import android.widget.VideoView;

import com.code.bluegeny.myhomeview.R;
import com.code.bluegeny.myhomeview.ads.admob_2040.AdHelper;
import com.code.bluegeny.myhomeview.ads.admob_2040.AdUtils;
import com.code.bluegeny.myhomeview.ads.admob_2040.InterstitialAd;
import com.google.android.gms.ads.AdView;
import base.BaseActivity;
import fileutil.UriPathHelper;
import util.Analytics;
import util.AppLog;
import consent.AdsConsent;
import listener.AdListener;

public class VideoPlay_CCTV_Activity_AndroidQ extends BaseActivity
{
    /**
     * Uri of the video now playing, replaced by each incoming intent and passed as-is to playback
     * and to the share intent.
     */
    private Uri    fileUri;
    private VideoView videoView;
    private TextView fileLocationView;

    /**
     * Interstitial offered on exit. It is null when ads are removed or after onDestroy, and then
     * finishWithAd finishes at once.
     */
    private InterstitialAd interstitialAd;
    /**
     * Banner helper, created once in setupAds, reused by later calls and destroyed in onDestroy.
     */
    private AdHelper bannerAd;
    private LinearLayout adContainer;
    private AdView adView;

    /**
     * Starts this activity for one Uri. The extra key written here must match the one read in
     * loadFileFromIntent and onNewIntent.
     */
    public static class Launcher {
        public static void launch(Context context, Uri fileUri) {
            Intent intent = new Intent(context, VideoPlay_CCTV_Activity_AndroidQ.class);
            intent.putExtra("CCTV_VIDEO_FILE_URI",fileUri);
            context.startActivity(intent);
        }
    }

    /**
     * The Uri is played whether or not UriPathHelper turns it into a path; only the location label
     * depends on that. When a path is found the label shows the label text plus the path, and
     * otherwise the label is hidden.
     */
    private void loadFileFromIntent() {
        Intent intent = getIntent();
        if (intent != null){
            fileUri =  intent.getParcelableExtra("CCTV_VIDEO_FILE_URI");
            String filePath = new UriPathHelper().getPath(this,fileUri);
            if (filePath != null){
                String filelocation = getString(R.string.screenshot_file_loation) + filePath;
                fileLocationView.setText(filelocation);
                fileLocationView.setVisibility(View.VISIBLE);
            }else{
                fileLocationView.setVisibility(View.GONE);
            }
            playVideo(fileUri);
        }
    }


    /**
     * Guard for ad callbacks that arrive after the activity has started finishing.
     */
    private boolean isActive() {
        return !isDestroyed() && !isFinishing();
    }

    /**
     * With ads removed, both ad views are hidden and the references dropped, so finishWithAd
     * finishes without an interstitial. Otherwise the views are shown with a loading indicator,
     * which the banner callback hides.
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

        // The old interstitial is destroyed before a new one is built, so repeated calls keep one
        // instance.
        if (interstitialAd != null) {
            interstitialAd.destroy();
            interstitialAd = null;
        }
        interstitialAd = new InterstitialAd("GN_VideoPlay_CCTV_Act", this);
        interstitialAd.load(getString(R.string.admob_unit_full_after_connect));
    }



    /**
     * Plays the Uri through setVideoURI with a fresh MediaController, and returns silently when
     * the view is missing or the activity is ending.
     */
    private void playVideo(Uri videoUri) {
        if (videoView == null || isDestroyed() || isFinishing()) {
            return;
        }

        final MediaController controller =
                new MediaController(this);
        videoView.setVideoURI(videoUri);
        // show(0) keeps the controls visible with no timeout once the media is prepared.
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                controller.show(0);
                controller.setVisibility(View.VISIBLE);
            }
        });
        videoView.setMediaController(controller);
        videoView.requestFocus();
        // VideoView holds this request until preparation completes and then starts playback.
        videoView.start();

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
        // A missing or not-yet-loaded interstitial finishes at once. A loaded one is shown, and
        // the activity finishes only from onAdClosed or onAdFailed.
        if (interstitialAd != null){
            AppLog.log("GN_VideoPlay_CCTV_Act", "show_full_Admob()");
            if (interstitialAd.isLoaded()) {
                interstitialAd.show(this, new AdListener() {
                    @Override
                    public void onAdClosed(boolean isWatched) {
                        VideoPlay_CCTV_Activity_AndroidQ.this.finish();
                    }

                    @Override
                    public void onAdShown() {

                    }

                    @Override
                    public void onAdFailed() {
                        VideoPlay_CCTV_Activity_AndroidQ.this.finish();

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
     * Landscape lets the height fill the parent with the width wrapping, and portrait the reverse.
     * Other orientation values leave the layout unchanged, and an ending activity or unbound view
     * skips the refit.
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

        // The views must be bound before loadFileFromIntent and setupAds use them.
        setContentView(R.layout.activity_videoplay_cctv_layout);
        setTitle(R.string.recorded_video);
        if (getSupportActionBar() != null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        videoView = (VideoView) findViewById(R.id.videoView_cctv_videoplay);
        adContainer = (LinearLayout) findViewById(R.id.linearLayout_adview_cctv_videoplay);
        adView = findViewById(R.id.adView_videoplay_cctv_activity);
        // Invisible holds the ad's space until setupAds makes it VISIBLE or GONE.
        adView.setVisibility(View.INVISIBLE);
        fileLocationView = (TextView) findViewById(R.id.textView_videoplay_file_location);
        loadFileFromIntent();
        setupAds();
    }

    /**
     * Inflates this variant's own menu, whose share item id is share_videofile_androidq.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_videoplay_cctv_androidq, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        AppLog.log("GN_VideoPlay_CCTV_Act","onDestroy()");
        // Ads are destroyed and cleared after the framework teardown, so later exits finish
        // directly.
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
            fileUri =  intent.getParcelableExtra("CCTV_VIDEO_FILE_URI");
            String filePath = new UriPathHelper().getPath(this,fileUri);
            if (filePath != null){
                String filelocation = getString(R.string.screenshot_file_loation) + filePath;
                fileLocationView.setText(filelocation);
                fileLocationView.setVisibility(View.VISIBLE);
            }else{
                fileLocationView.setVisibility(View.GONE);
            }
            playVideo(fileUri);
        }
    }

    /**
     * The home arrow exits through finishWithAd. The share item sends fileUri itself as the stream
     * with a read grant for the receiving app, together with the fixed text "Text", through the
     * system chooser. Every item also reaches the superclass at the end.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        if (item.getItemId() == android.R.id.home) {
            AppLog.log("GN_VideoPlay_CCTV_Act", "onOptionsItemSelected() : Home Button -> finish()");
            finishWithAd();
        }
        else if (item.getItemId() == R.id.share_videofile_androidq){
            AppLog.log("GN_VideoPlay_CCTV_Act","onOptionsItemSelected() : share videofile");

            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);

            sendIntent.putExtra(Intent.EXTRA_TEXT, "Text");
            sendIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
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
