package com.code.bluegeny.myhomeview.ads.admob_2040;

import android.app.Activity;
import android.view.ViewGroup;

import com.code.bluegeny.myhomeview.R;
import com.code.bluegeny.myhomeview.ads.NativeAd;
import com.code.bluegeny.myhomeview.ads.ResultCallback;

/**
 * A native banner (the app's ads.NativeAd) for a screen's list pages: loadBanner requests it and
 * puts it into the screen's bottom ad container once loaded; release drops it.
 */
public class BannerAdManager {
    private final Activity activity;
    private NativeAd nativeAd;

    public BannerAdManager(Activity activity) {
        this.activity = activity;
    }

    public void loadBanner(String placementId) {
        release();
        final NativeAd ad = new NativeAd(activity, placementId);
        nativeAd = ad;
        ad.load(new ResultCallback() {
            @Override
            public void onFailure(String message) {
            }

            @Override
            public void onResult(int count) {
                ViewGroup container = activity.findViewById(R.id.bottom_ad_container);
                if (container != null && ad == nativeAd && ad.getContainer() != null) {
                    container.removeAllViews();
                    container.addView(ad.getContainer());
                }
            }

            @Override
            public void onProgress(int count) {
            }
        });
    }

    public boolean release() {
        if (nativeAd == null) return false;
        nativeAd.destroy();
        nativeAd = null;
        return true;
    }

    // Under the names GoogleDrive_FileList_Activity calls.
    public void load(String placementId) { loadBanner(placementId); }
    public void destroy() { release(); }
}
