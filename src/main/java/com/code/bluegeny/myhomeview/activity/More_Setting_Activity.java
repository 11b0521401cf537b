/*
 * Settings screen that hosts one of five settings fragments, picked by the MODE_SELECT string
 * extra of the starting intent, with a matching toolbar title. Non-premium users also get a banner
 * ad in the ad container. The BannerAd is resumed, paused and destroyed along with the activity.
 * Fragments are placed with the framework FragmentManager through replace, so only one occupies
 * the container.
 */
package com.code.bluegeny.myhomeview.activity;

import android.content.Intent;
import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;

import com.code.bluegeny.myhomeview.R;
import com.code.bluegeny.myhomeview.ads.BannerAd;
import com.code.bluegeny.myhomeview.billing.IapManager;
import com.code.bluegeny.myhomeview.firebase.CrashReporter;
import com.code.bluegeny.myhomeview.settings.AudioSettingsFragment;
import com.code.bluegeny.myhomeview.settings.CameraModeSettingsFragment;
import com.code.bluegeny.myhomeview.settings.MotionSettingsFragment;
import com.code.bluegeny.myhomeview.settings.PeriodicSettingsFragment;
import com.code.bluegeny.myhomeview.settings.ViewerSettingsFragment;

public class More_Setting_Activity extends AppCompatActivity {

    /**
     * Null for premium users, which is why every lifecycle call on it is guarded.
     */
    private BannerAd adBanner;

    /**
     * Only the fragment for the selected mode is created; the other four stay null.
     */
    private AudioSettingsFragment audioFilterFragment;
    private MotionSettingsFragment motionModeFragment;
    private ViewerSettingsFragment    viewerModeFragment;
    private CameraModeSettingsFragment   cameraModeFragment;
    private PeriodicSettingsFragment periodicModeFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // init comes before any logField call in this screen.
        CrashReporter.init(this);
        CrashReporter.logField("GN_More_Setting_Act","onCreate()");

        setContentView(R.layout.activity_more_setting_layout);
        
        //Set Toolbar
        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar_setting);
        setSupportActionBar(toolbar);

        FrameLayout adView = (FrameLayout) findViewById(R.id.frameLayout_Main_AdBanner_Contrainer);
        // The ad container starts hidden and is shown further down only when a banner will be
        // loaded.
        adView.setVisibility(View.GONE);

        //Set Home button
        if ( getSupportActionBar() != null ){
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        //Set Fragment
        Intent intent = getIntent();
        String fragment_select;

        if( intent != null ){

            // Each known key selects one fragment and one title. A key that matches none of them
            // leaves the container without a fragment.
            fragment_select = intent.getStringExtra("MODE_SELECT");

            if( fragment_select.equals("AUDIO_FILTER")){

                getSupportActionBar().setTitle(R.string.toolbar_setting_audiofilter);

                // These fields are null on a new instance, so each create builds a new fragment.
                if( audioFilterFragment == null ){
                    audioFilterFragment = new AudioSettingsFragment();
                }

                // replace removes any fragment already in the container before adding this one.
                getFragmentManager().beginTransaction()
                        .replace(R.id.container, audioFilterFragment)
                        .commit();

            }else if( fragment_select.equals("VIEWER_MODE")) {

                getSupportActionBar().setTitle(R.string.toolbar_setting_viewermode);

                if (viewerModeFragment == null) {
                    viewerModeFragment = new ViewerSettingsFragment();
                }

                getFragmentManager().beginTransaction()
                        .replace(R.id.container, viewerModeFragment)
                        .commit();



            }else if( fragment_select.equals("CAMERA_MODE")){

                getSupportActionBar().setTitle(R.string.toolbar_setting_cameramode);

                if( cameraModeFragment == null ){
                    cameraModeFragment = new CameraModeSettingsFragment();
                }

                getFragmentManager().beginTransaction()
                        .replace(R.id.container, cameraModeFragment)
                        .commit();

            }else if( fragment_select.equals("MOTION_MODE")){

                getSupportActionBar().setTitle(R.string.toolbar_setting_motionmode);

                if( motionModeFragment == null ){
                    motionModeFragment = new MotionSettingsFragment();
                }

                getFragmentManager().beginTransaction()
                        .replace(R.id.container, motionModeFragment)
                        .commit();

            }else if( fragment_select.equals("PERIODIC_MODE")){

                getSupportActionBar().setTitle(R.string.toolbar_setting_periodicmode);

                if( periodicModeFragment == null ){
                    periodicModeFragment = new PeriodicSettingsFragment();
                }

                getFragmentManager().beginTransaction()
                        .replace(R.id.container, periodicModeFragment)
                        .commit();

            }

        }

        // No Need To Create Banner for Premium User
        if (IapManager.isPremium()) {
            adBanner = null;
            adView.setVisibility(View.GONE);

        }else{
            adView.setVisibility(View.VISIBLE);

            // Non-premium users see the container, and a banner built from two ad unit IDs in
            // string resources is created and loaded into it.
            adBanner = new BannerAd(this, adView, getString(R.string.facebook_ad_unit_id_banner),
                                                    getString(R.string.admob_unit_id_main_banner));
            adBanner.load();
        }

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if ( item.getItemId() == android.R.id.home ){

            CrashReporter.logField("GN_More_Setting_Act",  "onOptionsItemSelected() : Home Button -> finish()" );
            finish();

        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {

        // Logged before super so the entry is recorded even if the resume itself fails.
        CrashReporter.logField("GN_More_Setting_Act",  "onResume()" );

        super.onResume();

        // Resume Ads
        if( adBanner != null ) {
            // The banner follows the activity's resume and pause, so ads run only while this
            // screen is in the foreground.
            adBanner.resume();
        }

    }

    @Override
    protected void onPause() {
        CrashReporter.logField("GN_More_Setting_Act",  "onPause()" );

        super.onPause();

        // Pause Ads
        if( adBanner != null ) {
            adBanner.pause();
        }

    }

    @Override
    protected void onDestroy() {

        CrashReporter.logField("GN_More_Setting_Act",  "onDestroy()" );

        // The banner is destroyed and released before super.onDestroy, and the fragment fields are
        // cleared as well.
        if( adBanner != null ) {
            adBanner.destroy();
            adBanner = null;
        }

        periodicModeFragment= null;
        cameraModeFragment  = null;
        viewerModeFragment  = null;
        motionModeFragment  = null;
        audioFilterFragment = null;

        super.onDestroy();

    }

}
