package com.code.bluegeny.myhomeview.ads.admob_2040;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

import com.code.bluegeny.myhomeview.R;
import com.code.bluegeny.myhomeview.ads.BannerAd;
import com.code.bluegeny.myhomeview.ads.ProgressCallback;
import com.code.bluegeny.myhomeview.firebase.CrashReporter;

/**
 * A banner in a container, loaded through the tree's BannerAd (AdMob, then Facebook). The listener
 * hears true when a network filled the banner, false when none did.
 */
public class AdBanner {
    public interface AdBannerListener {
        void onComplete(boolean complete);
    }

    private final String tag;
    private BannerAd bannerAd;
    private LinearLayout container;

    public AdBanner(String tag) {
        this.tag = tag;
    }

    public void load(Activity activity, LinearLayout container, String adUnitId, final AdBannerListener listener) {
        if (bannerAd != null) bannerAd.destroy();
        this.container = container;
        bannerAd = new BannerAd(activity, container, activity.getString(R.string.facebook_ad_unit_id_banner), adUnitId);
        bannerAd.load(new ProgressCallback() {
            @Override
            public void onCount(int count) {
            }

            @Override
            public void onStatus(int status) {
                if (listener != null) listener.onComplete(true);
            }

            @Override
            public void onMessage(String message) {
                CrashReporter.logField(tag, "banner not loaded: " + message);
                if (listener != null) listener.onComplete(false);
            }
        });
    }

    public void destroy() {
        if (bannerAd != null) {
            bannerAd.destroy();
            bannerAd = null;
        }
    }

    /** Shows the banner's container again (after hide). */
    public boolean show() {
        if (container == null) return false;
        container.setVisibility(View.VISIBLE);
        return true;
    }

    /** Hides the banner's container (the live view covers the screen). */
    public boolean hide() {
        if (container == null) return false;
        container.setVisibility(View.GONE);
        return true;
    }

    /** Drops the banner and lets go of its container. */
    public void release() {
        destroy();
        container = null;
    }

    // Under the name VideoPlay_CCTV_Activity(_AndroidQ) call.
    public void loadBanner(Activity activity, LinearLayout container, String adUnitId, AdBannerListener listener) { load(activity, container, adUnitId, listener); }
}
