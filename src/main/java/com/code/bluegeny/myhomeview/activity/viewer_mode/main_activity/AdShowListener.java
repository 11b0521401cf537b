/*
 * Handles the full-screen ad shown before a CCTV connection. It holds the activity, the camera and
 * its callback, so that once the ad closes the connection starts on the UI thread through
 * AdShowRunnable. If the ad fails, the activity refreshes its ad instead.
 */
package com.code.bluegeny.myhomeview.activity.viewer_mode.main_activity;

import callback.CctvCallback;
import adlistener.AdCallback;

import com.code.bluegeny.myhomeview.firebase.AnalyticsLogger;
import com.code.bluegeny.myhomeview.firebase.AppPrefs;

import cctv.CctvConnectInfo;

class AdShowListener implements AdCallback {

    final MainActivity_Flipper flipper;
    final CctvConnectInfo camera;
    final CctvCallback callback;

    AdShowListener(MainActivity_Flipper flipper, CctvConnectInfo camera, CctvCallback callback) {
        this.flipper = flipper;
        this.camera = camera;
        this.callback = callback;
    }

    @Override
	public void onAdClosed(boolean isFirst) {

        // No connection is started if the activity has finished or been destroyed while the ad was
        // up.
        if ((!flipper.isActivityAlive() ))
            return ;

        // Only when isFirst is set is the event logged and the start-page preference marked as
        // shown.
        if (isFirst == true) {
            AnalyticsLogger.logEvent("ADS_SHOW_BEFORE_CCTV",
                    "TYPE", "SHOWN_AGAIN");

            AppPrefs up = new AppPrefs(flipper);
            up.putBoolean("shown_ads_startpage", true);
        }
        //여기서 AD종료 후 필요한 기능 동작
        flipper.runOnUiThread(new AdShowRunnable(this));
    }

    @Override
	public void onAdFailed() {
        if ((!flipper.isActivityAlive()))
            return ;
        // No connection is started on this failure path; only the ad is refreshed.
        flipper.refreshFullScreenAd();
    }

    @Override
	public void onAdShown() {
    }
}
