/*
 * Reacts to the ad shown before the CCTV view starts. onAdResult, whatever the result, posts
 * DeferredStartRunnable to the UI thread so the flipper starts with the stored ad item and
 * channel; a true result first logs an analytics event and stores "shown_ads_startpage" as true.
 * onAdError shows the flipper's main content instead, and both callbacks return early once the
 * flipper is not active.
 */
package com.code.bluegeny.myhomeview.activity_new_cctv;

import m4.Analytics;
import m4.AccountStore;

import o3.ChannelInfo;
import q3.AdItem;

import x3.AdListener;

class AdVisibilityHandler implements AdListener {
    final MainActivity_Flipper flipper;
    final AdItem adItem;
    final ChannelInfo channelInfo;

    AdVisibilityHandler(MainActivity_Flipper flipper, AdItem adItem, ChannelInfo channelInfo){
        this.flipper = flipper;
        this.adItem = adItem;
        this.channelInfo = channelInfo;
    }

    @Override
    public void onAdResult(boolean result) {
        if(!flipper.isActive() ){
            return;
        }

        if(result){
            Analytics.logEvent("ADS_SHOW_BEFORE_CCTV","TYPE","SHOWN_AGAIN");
            AccountStore store = new AccountStore(flipper);
            store.putBoolean("shown_ads_startpage", true);
        }
        flipper.runOnUiThread(new DeferredStartRunnable(this));
    }

    @Override
    public void onAdError() {
        if(!flipper.isActive() ){
            return;
        }
        flipper.showMainContent();
    }

    @Override
    public void onAdClosed() {}
}
