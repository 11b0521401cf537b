package com.code.bluegeny.myhomeview.activity.viewer_mode.main_activity;

import connect.ConnectCallback;
import ads.AdCallback;

import util.Analytics;
import util.UserPrefs;

import model.CameraItem;

/**
 * Runs after a full-screen ad shown before a camera connection. When the ad closes it connects.
 * When the ad fails it only refreshes the ad.
 */
class AdShowListener implements AdCallback {

    final MainActivity_Flipper flipper;
    final CameraItem camera;
    final ConnectCallback callback;

    AdShowListener(MainActivity_Flipper flipper, CameraItem camera, ConnectCallback callback) {
        this.flipper = flipper;
        this.camera = camera;
        this.callback = callback;
    }

    @Override
	public void onAdClosed(boolean isFirst) {

        if ((!flipper.isActivityAlive() ))
            return ;

        // The event and the "shown_ads_startpage" flag are recorded only when isFirst is true.
        if (isFirst == true) {
            Analytics.logEvent("ADS_SHOW_BEFORE_CCTV",
                    "TYPE", "SHOWN_AGAIN");

            UserPrefs up = new UserPrefs(flipper);
            up.putBoolean("shown_ads_startpage", true);
        }
        //여기서 AD종료 후 필요한 기능 동작
        flipper.runOnUiThread(new AdShowRunnable(this));
    }

    @Override
	public void onAdFailed() {
        if ((!flipper.isActivityAlive()))
            return ;
        flipper.refreshFullScreenAd();
    }

    @Override
	public void onAdLoaded() {
    }
}
