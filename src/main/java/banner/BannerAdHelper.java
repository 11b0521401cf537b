/*
 * Builds and loads a banner ad in the activity's bottom ad container for users who are not
 * premium. release destroys it and returns whether a banner existed.
 */
package banner;

import android.app.Activity;
import android.view.ViewGroup;

import com.code.bluegeny.myhomeview.R;
import com.code.bluegeny.myhomeview.ads.BannerAd;
import com.code.bluegeny.myhomeview.billing.IapManager;

/**
 * MainActivity_Flipper's page banner: the app's banner ad (ads.BannerAd) in the screen's bottom ad
 * container, for free users.
 */
public class BannerAdHelper {
    private BannerAd bannerAd;

    public void show(Activity activity) {
        if (IapManager.isPremium()) return;
        ViewGroup container = activity.findViewById(R.id.bottom_ad_container);
        // A layout without this container gets no banner, and release then returns false.
        if (container == null) return;
        bannerAd = new BannerAd(activity, container, activity.getString(R.string.facebook_ad_unit_id_banner),
                activity.getString(R.string.admob_unit_id_main_banner));
        bannerAd.load();
    }

    public boolean release() {
        if (bannerAd == null) return false;
        bannerAd.destroy();
        // Cleared so a second release returns false rather than destroying again.
        bannerAd = null;
        return true;
    }
}
