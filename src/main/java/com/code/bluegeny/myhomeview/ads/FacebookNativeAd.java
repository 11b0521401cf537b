/*
 * Loads one native ad through the com.facebook.ads library and fills a caller-supplied layout with
 * it. The constructor creates the ad objects and, when a container is given, looks up the child
 * views once. load then stores the listener, empties the ad-choices slot and sends the request.
 * The SDK callback built in requestAd drives the rest: on the one-argument a override,
 * populateViews writes the ad text into the found views, attaches the media and ad-choices views
 * and registers clickable views, then onLoaded(1) fires, while errors and clicks reach the same
 * listener. release nulls every reference, so a later load fails inside requestAd and is reported
 * as error 1.
 */
package com.code.bluegeny.myhomeview.ads;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.code.bluegeny.myhomeview.R;
import com.code.bluegeny.myhomeview.firebase.AnalyticsLogger;
import com.code.bluegeny.myhomeview.firebase.CrashReporter;
import com.facebook.ads.MediaView;
import com.facebook.ads.a_2;
import com.facebook.ads.n;

import java.util.ArrayList;
import java.util.List;

/**
 * Facebook native ad helper that loads ad and binds the layout views.
 */
public class FacebookNativeAd {
    public final String TAG = "GN_New_Native_Facebook";

    /**
     * Root layout the ad is shown in. It may be null, in which case bindViews is skipped and
     * requestAd later throws on setVisibility, which clearAndRequest reports as error 1.
     */
    private LinearLayout container;

    /**
     * Set by load before the request starts and cleared by release. Every callback checks it for
     * null because the caller may pass null.
     */
    private NativeAdListener listener;

    // Native ad
    private n nativeAd;

    // Ad choices
    private com.facebook.ads.b adChoicesView;

    // Views
    private MediaView mediaView;

    // Views
    private TextView titleView;
    private TextView bodyView;
    private TextView socialContextView;
    private Button ctaButton;
    private ImageView iconView;
    private ImageView coverImageView;
    private LinearLayout adChoicesContainer;

    /**
     * The ad and adChoicesView are built at once from the activity and placement id, but nothing
     * is requested until load is called.
     */
    public FacebookNativeAd(Activity activity, String placementId, LinearLayout container) {
        this.container = container;
        nativeAd = new n(activity, placementId);
        adChoicesView = new com.facebook.ads.b(activity, nativeAd, true);

        if (this.container != null) {
            bindViews();
        }
    }

    /**
     * Stores the listener first so that errors raised during the request, which clearAndRequest
     * reports with reason 1, already reach it; a later load replaces it.
     */
    public void load(NativeAdListener listener) {
        try {
            this.listener = listener;
            clearAndRequest();
        } catch (Exception e) {
            CrashReporter.recordException(e);
            if (listener != null) {
                listener.onError(-1, e.toString());
            }
        }
    }

    private void clearAndRequest() {
        try {
            // Emptied before each request so the single adChoicesView is not added a second time
            // on reload, which Android rejects for a view that already has a parent.
            if (adChoicesContainer != null) {
                adChoicesContainer.removeAllViews();
            }

            requestAd();
        } catch (Exception e) {
            CrashReporter.recordException(e);
            notifyError(1, e.getMessage());
        }
    }

    private void requestAd() {
        // Set an ad listener
        container.setVisibility(View.VISIBLE);
        // The four overrides each log to analytics, and three of them forward to the listener with
        // reason 1.
        nativeAd.a(new com.facebook.ads.d() {
            @Override
            public void a(a_2 ad, com.facebook.ads.c error) {
                AnalyticsLogger.logCustomString("FACEBOOK_SHOW", "ADS_ERROR", "FACEBOOK_NATIVE");
                AnalyticsLogger.logCustomString("FACEBOOK_ERROR", "FACEBOOK_NATIVE", error.b());
                notifyError(1, error.b());
            }

            @Override
            public void a(a_2 ad) {
                // Views are filled before onLoaded fires, so the listener sees a populated layout.
                populateViews();
                AnalyticsLogger.logCustomString("FACEBOOK_SHOW", "ADS_LOADED", "FACEBOOK_NATIVE");
                if (listener != null) {
                    listener.onLoaded(1);
                }
            }

            @Override
            public void b(a_2 ad) {
                AnalyticsLogger.logCustomString("FACEBOOK_SHOW", "ADS_CLICK", "FACEBOOK_NATIVE");
                if (listener != null) {
                    listener.onClicked(1);
                }
            }

            @Override
            public void c(a_2 ad) {
                AnalyticsLogger.logCustomString("FACEBOOK_SHOW", "ADS_IMPRESSION", "FACEBOOK_NATIVE");
            }
        });

        // Request an ad
        nativeAd.c();
        AnalyticsLogger.logCustomString("FACEBOOK_SHOW", "ADS_REQUEST", "FACEBOOK_NATIVE");
    }

    /**
     * Each lookup yields null when the layout lacks that id. populateViews null-checks every view,
     * so layouts with only some of these ids still work.
     */
    private void bindViews() {
        // Look up the ad views inside the container
        iconView = (ImageView) container.findViewById(R.id.native_ad_icon);
        titleView = (TextView) container.findViewById(R.id.native_ad_title);
        mediaView = (MediaView) container.findViewById(R.id.native_ad_media);
        socialContextView = (TextView) container.findViewById(R.id.native_ad_social_context);
        bodyView = (TextView) container.findViewById(R.id.native_ad_body);
        ctaButton = (Button) container.findViewById(R.id.native_ad_call_to_action);
        coverImageView = (ImageView) container.findViewById(R.id.iv_image);

        adChoicesContainer = (LinearLayout) container.findViewById(R.id.ad_choices_container);
    }

    /**
     * Does nothing after release, when container and nativeAd are null. Each text is set only when
     * both the ad value and the target view are non-null, so a missing value leaves the layout's
     * existing text.
     */
    private void populateViews() {
        if (container != null && nativeAd != null) {
            // Populate views
            if (nativeAd.i() != null && titleView != null) {
                titleView.setText(nativeAd.i());
            }

            if (nativeAd.m() != null && socialContextView != null) {
                socialContextView.setText(nativeAd.m());
            }

            if (nativeAd.k() != null && bodyView != null) {
                bodyView.setText(nativeAd.k());
            }

            if (nativeAd.l() != null && ctaButton != null) {
                ctaButton.setText(nativeAd.l());
            }

            // Download and display the ad icon.
            n.a adIcon =
                    nativeAd.f();
            if (adIcon != null && iconView != null) {
                n.a(adIcon, iconView);
            }

            // Attach the ad to the media view
            if (mediaView != null && nativeAd != null) {
                mediaView.setNativeAd(nativeAd);
            }

            // Add adchoices container
            if (adChoicesContainer != null && adChoicesView != null) {
                adChoicesContainer.addView(adChoicesView);
            }

            // Register the title, CTA button, body and social context to listen for clicks.
            if (container != null) {
                registerClickableViews(container);
            }
        }
    }

    /**
     * The list holds title, call-to-action, body and social-context views in that order. Icon,
     * media and cover views are left out, and an entry is null when bindViews did not find its
     * view.
     */
    private void registerClickableViews(View container) {
        List<View> clickableViews = new ArrayList<>();
        clickableViews.add(titleView);
        clickableViews.add(ctaButton);
        clickableViews.add(bodyView);
        clickableViews.add(socialContextView);

        nativeAd.a(container, clickableViews);
    }

    /**
     * Silent when no listener is set, so errors after release or with a null listener are dropped.
     */
    private void notifyError(int reason, String message) {
        if (listener != null) {
            listener.onError(reason, message);
        }
    }

    /**
     * View and ad fields are nulled first. The callback set in requestAd is then replaced with
     * null before nativeAd.d() runs, and the listener is cleared last.
     */
    public void release() {
        container = null;

        adChoicesView = null;
        coverImageView = null;
        iconView = null;
        titleView = null;
        socialContextView = null;
        bodyView = null;
        ctaButton = null;
        adChoicesView = null;

        if (mediaView != null) {
            mediaView.a();
            mediaView = null;
        }

        if (nativeAd != null) {
            nativeAd.a((com.facebook.ads.d) null);
            nativeAd.d();
            nativeAd = null;
        }

        if (adChoicesContainer != null) {
            adChoicesContainer.removeAllViews();
            adChoicesContainer = null;
        }

        listener = null;
    }
}
