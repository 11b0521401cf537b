/*
 * Loads one Facebook native ad and renders it into a layout inflated when the object is built. The
 * caller adds getContainer() to its own view tree and calls load(). requestAd() replaces any
 * previous ad object and starts a new request. On success, populate() fills the text, icon, media
 * and AdChoices views and registers the clickable ones. Results go to the ResultCallback given to
 * load(): onResult(1) on load, onProgress(1) on click, and onFailure with a message on error.
 */
package com.code.bluegeny.myhomeview.ads;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.code.bluegeny.myhomeview.R;
import com.code.bluegeny.myhomeview.firebase.AnalyticsLogger;
import com.facebook.ads.Ad;
import com.facebook.ads.AdChoicesView;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.MediaView;

import java.util.ArrayList;
import java.util.List;

public class NativeAd {
    public final String tag = "GN_Org_Native_MixAds";
    private String placementId;
    private Activity activity;
    /**
     * Set by each load(). The SDK listener reads this field, so a new load also redirects reports
     * of an earlier request.
     */
    private ResultCallback resultCallback;

    private com.facebook.ads.NativeAd nativeAd;
    private MediaView mediaView;
    private LinearLayout container;
    private LinearLayout adChoicesContainer;

    private ImageView iconView;
    private TextView titleView;
    private TextView bodyView;
    private TextView socialContextView;
    private Button ctaButton;
    private View adView;

    public NativeAd(Activity activity, String placementId){
        this.activity = activity;
        this.placementId = placementId;
        bindViews();
    }

    private void bindViews(){
        // Inflated with no parent, so the layout stays unattached until the caller adds
        // getContainer() to a view.
        container = (LinearLayout) LayoutInflater.from(activity).inflate(R.layout.native_ad_layout, null);

        iconView = container.findViewById(R.id.native_ad_icon);
        titleView = container.findViewById(R.id.native_ad_title);
        mediaView = container.findViewById(R.id.native_ad_media);
        socialContextView = container.findViewById(R.id.native_ad_social_context);
        bodyView = container.findViewById(R.id.native_ad_body);
        ctaButton = container.findViewById(R.id.native_ad_call_to_action);
        adChoicesContainer = container.findViewById(R.id.ad_choices_container);
    }

    /**
     * Returns null after destroy().
     */
    public LinearLayout getContainer(){ return container;}

    public void destroy(){
        if(mediaView!=null) {
            mediaView.a();
            mediaView = null;
        }
        if(nativeAd !=null) {
            nativeAd.d();
            nativeAd = null;
        }

        if(container!=null) {
            container.removeAllViews();
            container = null;
        }

        // With activity null, populate() returns at once for any callback that still arrives.
        activity = null;
        adChoicesContainer = null;
        adView = null;
    }

    public void load(ResultCallback progressCallback){
        this.resultCallback = progressCallback;

        try {
            // Removes the AdChoices view added by the previous populate(), since each populate()
            // adds a new one. After destroy() this field is null, and the catch reports the
            // exception through onFailure.
            adChoicesContainer.removeAllViews();
            requestAd();
        } catch (Exception e) {
            e.printStackTrace();
            if(progressCallback!=null) progressCallback.onFailure(e.toString());
        }
    }

    public boolean isLoaded(){
        // Returns false before the first request; after that the SDK object's e() decides.
        return this.nativeAd != null ? this.nativeAd.e() : false;
    }

    private void requestAd(){


        // The earlier ad object has d() called on it before the field is replaced.
        if(nativeAd != null) nativeAd.d();
        nativeAd = new com.facebook.ads.NativeAd(activity, this.placementId);
        nativeAd.setAdListener(new AdListener() {
            @Override
            public void onError(Ad ad, AdError adError) {
                AnalyticsLogger.logCustomString("FACEBOOK_SHOW", "ADS_ERROR","FACEBOOK_NATIVE");
                AnalyticsLogger.logCustomString("FACEBOOK_ERROR", "FACEBOOK_NATIVE", adError.b());
                if(resultCallback!=null) resultCallback.onFailure(adError.b());
            }

            @Override
            public void a(Ad ad){
                // populate() runs before onResult(1), so the views are filled when the caller
                // hears of the load. If the activity is gone, populate() returns early but
                // onResult(1) still fires.
                populate();
                AnalyticsLogger.logCustomString("FACEBOOK_SHOW", "ADS_LOADED", "FACEBOOK_NATIVE");
                if(resultCallback!=null) resultCallback.onResult(1);
            }

            @Override
            public void b(Ad ad){
                AnalyticsLogger.logCustomString("FACEBOOK_SHOW", "ADS_CLICK", "FACEBOOK_NATIVE");
                // A click is reported as onProgress(1).
                if(resultCallback!=null) resultCallback.onProgress(1);

            }

            @Override
            public void c(Ad ad){
                AnalyticsLogger.logCustomString("FACEBOOK_SHOW", "ADS_IMPRESSION", "FACEBOOK_NATIVE");
            }
        });

        AnalyticsLogger.logCustomString("FACEBOOK_SHOW", "ADS_REQUEST", "FACEBOOK_NATIVE");
        nativeAd.a(com.facebook.ads.NativeAd.b.e);

    }

    public void populate(){
        // Returns without touching the views when the activity is null, finishing or destroyed.
        if(activity == null || activity.isFinishing() || activity.isDestroyed()) return;

        titleView.setText(nativeAd.i());
        socialContextView.setText(nativeAd.m());
        bodyView.setText(nativeAd.k());
        ctaButton.setText(nativeAd.l());



        com.facebook.ads.NativeAd.downloadAndDisplayImage(nativeAd.f(), iconView);


        mediaView.setNativeAd(nativeAd);
        // Add the AdChoices icon
        AdChoicesView adChoicesView = new AdChoicesView(activity, nativeAd, true);
        // One AdChoices view is added per populate(), which is why load() clears this container
        // first.
        adChoicesContainer.addView(adChoicesView);

        // Register the native ad view with the native ad instance

        registerClickableViews(container);
    }


    /**
     * The adView argument is the root registered with the ad, and populate() passes the whole
     * container. Only the title, button, body and social context go in the clickable list; the
     * icon and media view are not listed.
     */
    public void registerClickableViews(View adView) {
        List<View> clickableViews = new ArrayList<View>();
        // IMPORTANT: To set the touch listener for the ads that are clickable.
        clickableViews.add(titleView);
        clickableViews.add(ctaButton);
        clickableViews.add(bodyView);
        clickableViews.add(socialContextView);

        // Register the title, CTA button, body and social context to listen for clicks.
        nativeAd.registerViewForInteraction(adView, clickableViews);
    }
}
