/*
 * Hosts one settings screen chosen by the launching intent's "MODE_SELECT" string extra. onCreate
 * sets up the toolbar with an up button, picks the matching fragment and toolbar title, and swaps
 * that fragment into the container view. An intent without the extra finishes the activity at
 * once, and a value that matches no mode leaves the container empty. A banner ad is shown only
 * when AdsConsent reports the user is not ad-free, and the AdHelper created for it is destroyed in
 * onDestroy. Choosing the toolbar home item finishes the activity.
 */
package com.code.bluegeny.myhomeview.activity.setting_activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.code.bluegeny.myhomeview.R;
import com.code.bluegeny.myhomeview.ads.admob_2040.AdHelper;
import com.google.android.gms.ads.AdView;

import m4.AppLog;
import n3.AudioFilterFragment;
import n3.CameraModeFragment;
import n3.MotionModeFragment;
import n3.PeriodicModeFragment;
import n3.ViewerModeFragment;
import u4.AdsConsent;

public class More_Setting_Activity extends AppCompatActivity {

    private AdView adView;
    private AdHelper adBanner;

    private ViewerModeFragment viewerModeFragment = null;
    private CameraModeFragment cameraModeFragment = null;
    private AudioFilterFragment audioFilterFragment = null;
    private MotionModeFragment motionModeFragment = null;
    private PeriodicModeFragment periodicModeFragment = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Initialised with this activity before the first AppLog.log call below.
        AppLog.init(this);

        AppLog.log("GN_More_Setting_Act", "onCreate()");


            // The layout has to be set before any findViewById call, since the toolbar and the ad
            // view are both looked up in it.
            setContentView(R.layout.activity_more_setting_layout);
            Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar_setting);
            setSupportActionBar(mToolbar);

        adView = findViewById(R.id.adView_more_setting_activity);
        // The banner stays hidden until the ad-free check at the end of onCreate decides whether
        // to show it.
        adView.setVisibility(View.GONE);
        // Display a back button if appropriate.
            if ( getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setDisplayShowHomeEnabled(true);
            }

        Intent intent = getIntent();
        if(intent != null){

            // Without a mode there is nothing to show, so the activity closes; the return also
            // skips the ad setup below.
            if(!intent.hasExtra("MODE_SELECT") ){
                finish();
                return;
            }

            // Each recognised mode sets its own toolbar title and fragment; for example
            // "CAMERA_MODE" shows CameraModeFragment under the camera-mode title, while any other
            // string matches no branch.
            String sMode = intent.getStringExtra("MODE_SELECT");

            if(sMode.equals("AUDIO_FILTER")){
                getSupportActionBar().setTitle(R.string.toolbar_setting_audiofilter);

                if(audioFilterFragment  == null)
                    audioFilterFragment = new AudioFilterFragment();

                // replace removes any fragment already in R.id.container before adding this one,
                // so only one settings fragment shows at a time.
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.container, audioFilterFragment)
                        .commit();

            }else if(sMode.equals("VIEWER_MODE")){
                getSupportActionBar().setTitle(R.string.toolbar_setting_viewermode);

                if(viewerModeFragment  == null)
                    viewerModeFragment = new ViewerModeFragment();

                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.container, viewerModeFragment)
                        .commit();

            }else if(sMode.equals("CAMERA_MODE")) {
                getSupportActionBar().setTitle(R.string.toolbar_setting_cameramode);

                if (cameraModeFragment == null)
                    cameraModeFragment = new CameraModeFragment();

                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.container, cameraModeFragment)
                        .commit();
            }else if(sMode.equals("MOTION_MODE")) {
                getSupportActionBar().setTitle(R.string.toolbar_setting_motionmode);

                if (motionModeFragment == null)
                    motionModeFragment = new MotionModeFragment();

                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.container, motionModeFragment)
                        .commit();
            }else if(sMode.equals("PERIODIC_MODE")){
                getSupportActionBar().setTitle(R.string.toolbar_setting_periodicmode);

                if(periodicModeFragment == null)
                    periodicModeFragment = new PeriodicModeFragment();

                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.container, periodicModeFragment)
                        .commit();
            }
        }


        // Ad-free users get no AdHelper, and onDestroy skips destroy when adBanner is null.
        if(AdsConsent.isAdFree()){
            adBanner = null;
            adView.setVisibility(View.GONE);
        }else {
            adView.setVisibility(View.VISIBLE);
            adBanner = new AdHelper("GN_More_Setting_Act");
            // The listener ignores the load result, so the banner view stays visible whether or
            // not an ad loads.
            adBanner.attachTo(adView, new AdHelper.BannerListener()
            {
                @Override
                public void onAdResult(boolean bSuccess) {
                }
            });
        }
    }

    @Override
    protected void onDestroy() {

        AppLog.log("GN_More_Setting_Act", "onDestroy()");

        // The field is copied to a local for the null check and cleared afterwards, so destroy
        // runs at most once per AdHelper in this method.
        AdHelper ad = adBanner;
        if(ad != null){
            ad.destroy();
        }
        adBanner = null;

        periodicModeFragment = null;
        cameraModeFragment = null;
        viewerModeFragment = null;
        motionModeFragment = null;
        audioFilterFragment = null;

        super.onDestroy();
    }


    /**
     * Only the up/home item finishes the activity; every item, home included, is still passed to
     * the superclass and its result returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();


        if (id == android.R.id.home) {
            AppLog.log("GN_More_Setting_Act", "onOptionsItemSelected() : Home Button -> finish()");
            finish();
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    protected void onPause() {
        AppLog.log("GN_More_Setting_Act", "onPause()");
        super.onPause();
    }

    @Override
    protected void onResume() {
        AppLog.log("GN_More_Setting_Act", "onResume()");
        super.onResume();
    }
}
