/*
 * Shows one banner ad in a container supplied by the caller, using AdMob or the Facebook ads SDK
 * with one fallback. load() compares a random draw with a rate read from app preferences to choose
 * the first network. request() then queues that network ahead of the other one. tryNextNetwork()
 * takes the head of the queue and starts its load. A failed load calls fallback(), which tries
 * whatever is left in the queue and reports the last error message once the queue is empty. A
 * successful load puts that network's view alone in the container and reports the network number
 * through ProgressCallback: 1 for Facebook, 2 for AdMob.
 */
package com.code.bluegeny.myhomeview.ads;

import android.content.Context;
import android.view.ViewGroup;

import com.code.bluegeny.myhomeview.R;
import com.code.bluegeny.myhomeview.firebase.AnalyticsLogger;
import com.code.bluegeny.myhomeview.firebase.AppPrefs;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

public class BannerAd {
    private ViewGroup container;
    /**
     * Queue of network numbers still to try for the current request. request() refills it and
     * tryNextNetwork() consumes its head.
     */
    private ArrayList<Integer> priorities;
    private String facebookPlacementId;
    private String admobUnitId;
    /**
     * Percentage chance that AdMob is tried first. The constructor replaces this value with the
     * stored preference.
     */
    private int admobRate=100;
    /**
     * Callback of the latest request. The SDK listeners read this field rather than a captured
     * copy, so a new request also redirects reports from loads that are still in flight.
     */
    private ProgressCallback progressCallback;


    private com.facebook.ads.AdView facebookBanner;
    private AdView admobBanner;

    public BannerAd(Context context, ViewGroup container, String facebookPlacementId, String admobUnitId){
        // Starts the Mobile Ads SDK with the app ID from resources before any AdMob view is built.
        MobileAds.initialize(context, context.getString(R.string.admob_id));
        this.facebookPlacementId = facebookPlacementId;
        this.admobUnitId = admobUnitId;

        AppPrefs appPrefs = new AppPrefs(context);
        // With no stored preference the rate is 100, which means AdMob always goes first (see
        // load).
        int er = appPrefs.getInt("global_admob_rate", 100);
        this.admobRate = er;

        this.container = container;

        // Both banner views are created once here and reused by every load. destroy() releases
        // them.
        facebookBanner = new com.facebook.ads.AdView(context, this.facebookPlacementId, com.facebook.ads.AdSize.c);


        // Create a banner ad. The ad size and ad unit ID must be set before calling load.
        admobBanner = new AdView(container.getContext());
        admobBanner.setAdSize(AdSize.BANNER);
        admobBanner.setAdUnitId(this.admobUnitId);
    }

    public void load(ProgressCallback progressCallback) {
        // nextInt(99) yields 0 to 98, so the default rate of 100 always picks AdMob first. With a
        // rate of 30, draws 0 to 29 pick AdMob (30 of 99 cases) and the rest pick Facebook.
        if(new Random().nextInt(99)< admobRate)
        {
            this.request(2, progressCallback);
        }  else {
            this.request(1, progressCallback);
        }
    }

    /**
     * Makes the same choice as load(ProgressCallback), but passes a callback that ignores every
     * event. This gives the unguarded onMessage calls in request() and tryNextNetwork() a non-null
     * target.
     */
    public void load(){
        if(new Random().nextInt(99)< admobRate)
        {
            this.request(2, new ProgressCallback() {
                @Override
                public void onMessage(String message) {

                }

                @Override
                public void onStatus(int status) {

                }

                @Override
                public void onCount(int count) {

                }
            });
        }  else {
            this.request(1, new ProgressCallback() {
                @Override
                public void onMessage(String message) {

                }

                @Override
                public void onStatus(int status) {

                }

                @Override
                public void onCount(int count) {

                }
            });
        }
    }

    private void request(int priority, ProgressCallback progressCallback){
        // The chosen network is tried first, then the other one (1 = Facebook, 2 = AdMob)
        Integer[] p = {priority,priority==1?2:1};
        try {
            // For priority 2 the queue becomes [2, 1]: AdMob is tried now, and Facebook only if
            // AdMob fails.
            this.priorities = new ArrayList<>(Arrays.asList(p));
            this.progressCallback = progressCallback;

            // Without a container nothing is requested, and the message goes straight to the
            // callback.
            if(container==null) {
                progressCallback.onMessage("BannerContainer can not null");
            } else {
                tryNextNetwork();
            }
        } catch (Exception e) {
            // Any exception thrown while starting the first load ends the request. The callback
            // gets an empty message.
            if(progressCallback!=null) progressCallback.onMessage("");
        }
    }

    private void tryNextNetwork(){
        // remove(0) shrinks the queue, so fallback() can tell whether a network remains. Calling
        // this on an empty list throws, which is why fallback() checks the size first.
        switch(priorities.remove(0)){
            case 1:
                loadFacebook();
                break;
            case 2:
                loadAdmob();
                break;
            default:
                progressCallback.onMessage("Need to set ADMOB or FACEBOOK priority");
        }
    }

    public void resume() {
        if(admobBanner!=null) admobBanner.resume();
    }

    /**
     * Each listener is detached before its view is released, so no late callback reaches
     * fallback() or the container. Afterwards the views are null, so load() must not be called
     * again.
     */
    public void destroy(){
        if(admobBanner != null) {
            admobBanner.setAdListener(null);
            admobBanner.destroy();
            admobBanner = null;
        }

        if(facebookBanner!= null) {
            facebookBanner.setAdListener(null);
            facebookBanner.b();
            facebookBanner = null;
        }

        if(container != null) {
            // Drops whichever banner was shown, so the host layout no longer holds the released
            // view.
            container.removeAllViews();
            container = null;
        }
    }

    public void pause() {
        if(admobBanner!=null) admobBanner.pause();
    }

    private void fallback(String message){
        // Example: AdMob fails with [1] left, so Facebook is tried. If Facebook also fails, the
        // list is empty and Facebook's error message goes to onMessage.
        if(priorities != null && priorities.size() > 0) {
            tryNextNetwork();
        } else {
            if(progressCallback != null)
                progressCallback.onMessage(message);
        }
    }

    private void loadFacebook(){
        // The listener is replaced on every attempt and is set before a() is called, so it is in
        // place for this request's events.
        facebookBanner.setAdListener(new com.facebook.ads.AdListener() {
            @Override
            public void onError(Ad ad, AdError adError) {
                AnalyticsLogger.logCustomString("FACEBOOK_SHOW", "ADS_ERROR", "FACEBOOK_BANNER");
                AnalyticsLogger.logCustomString("FACEBOOK_ERROR", "FACEBOOK_BANNER", adError.b());
                BannerAd.this.fallback(adError.b());
            }

            @Override
            public void a(Ad ad) {
                // After destroy() the container is null, so the ad is not shown here, but
                // onStatus(1) below still fires.
                if(container != null){
                    container.removeAllViews();

                    // addView throws IllegalStateException when the child already has a parent, so
                    // the banner is first detached from any earlier parent. removeAllViews also
                    // clears anything else that parent holds.
                    ViewGroup parent = (ViewGroup) facebookBanner.getParent();
                    if(parent!=null) parent.removeAllViews();
                    container.addView(facebookBanner);
                    AnalyticsLogger.logCustomString("FACEBOOK_SHOW", "ADS_LOADED", "FACEBOOK_BANNER");
                }

                // Status 1 tells the caller that Facebook filled the slot.
                if(progressCallback!=null) progressCallback.onStatus(1);

            }

            @Override
            public void b(Ad ad) {
                AnalyticsLogger.logCustomString("FACEBOOK_SHOW", "ADS_CLICK", "FACEBOOK_BANNER");
                // A Facebook click is reported as onCount(1).
                if(progressCallback!=null) progressCallback.onCount(1);
            }

            @Override
            public void c(Ad ad) {

            }
        });


        AnalyticsLogger.logCustomString("FACEBOOK_SHOW", "ADS_REQUEST", "FACEBOOK_BANNER");
        facebookBanner.a();
    }

    private void loadAdmob(){
        admobBanner.setAdListener(new AdListener(){
            @Override
            public void onAdClosed() {
                super.onAdClosed();
                AnalyticsLogger.logCustomString("ADMOB_SHOW", "ADS_DISMISSED", "ADMOB_BANNER");
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                // An unknown code gives the empty message (see AdErrorMessages), which is logged
                // and passed to fallback() unchanged.
                String message = AdErrorMessages.getMessage(errorCode);
                AnalyticsLogger.logCustomString("ADMOB_SHOW", "ADS_ERROR", "ADMOB_BANNER");
                AnalyticsLogger.logCustomString("ADMOB_ERROR", "ADMOB_BANNER", message);
                BannerAd.this.fallback(message);
            }

            @Override
            public void onAdLoaded(){
                if(container != null) {
                    container.removeAllViews();

                    // Same detach-then-add order as the Facebook path, for the same
                    // IllegalStateException reason.
                    ViewGroup parent = (ViewGroup) admobBanner.getParent();
                    if(parent != null) parent.removeAllViews();
                    container.addView(admobBanner);
                    AnalyticsLogger.logCustomString("ADMOB_SHOW", "ADS_LOADED", "ADMOB_BANNER");
                }
                // Status 2 tells the caller that AdMob filled the slot.
                if(progressCallback!=null) progressCallback.onStatus(2);
            }

            @Override
            public void onAdLeftApplication() {
                super.onAdLeftApplication();
                AnalyticsLogger.logCustomString("ADMOB_SHOW", "ADS_CLICK", "ADMOB_BANNER");
                // A click that leaves the app is reported as onCount(2).
                if(progressCallback!=null) progressCallback.onCount(2);
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
            }

            @Override
            public void onAdClicked() {
                super.onAdClicked();
            }

            @Override
            public void onAdImpression() {
                super.onAdImpression();
            }
        });

        AnalyticsLogger.logCustomString("ADMOB_SHOW", "ADS_REQUEST", "ADMOB_BANNER");
        // Each attempt builds a fresh default AdRequest, so a retry carries nothing over from the
        // previous one.
        admobBanner.loadAd(new AdRequest.Builder().build());
    }
}
