/*
 * Loads one full-screen interstitial from AdMob or the Facebook ads SDK and shows whichever is
 * ready. load() compares a random draw with rate to pick the first network, and request() queues
 * it ahead of the other. Each SDK listener either reports onLoaded with the network number or
 * calls fail(), which moves to the next network or reports onError once both have failed. show()
 * prefers a loaded AdMob ad over a Facebook one and reports through the NativeAdListener stored at
 * load time. show(InterstitialCallback) turns the dismiss or no-ad outcome into a single true or
 * false result. The final block offers alternative constructor and method names that delegate to
 * the ones above.
 */
package com.code.bluegeny.myhomeview.ads;

import android.content.Context;

import com.code.bluegeny.myhomeview.R;
import com.code.bluegeny.myhomeview.firebase.AnalyticsLogger;
import com.code.bluegeny.myhomeview.firebase.AppPrefs;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAdListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

public class InterstitialAd2 {
    public final String tag = "GN_New_Full_MixAds";

    /**
     * Listener of the latest load. The SDK listeners and show() report through this field, so a
     * new load() redirects them.
     */
    private NativeAdListener listener;

    private String facebookPlacementId;
    private String admobUnitId;
    private ArrayList<Integer> priorities;
    private com.facebook.ads.InterstitialAd facebookInterstitial;
    private InterstitialAd admobInterstitial;


    /**
     * Percentage chance that AdMob is tried first.
     */
    private int rate = 100;
    /**
     * Read once at construction. It is added to Facebook events only when it is not null.
     */
    private String userId;
    /**
     * Both SDK objects are created here. The AdMob unit ID is applied only when a load reaches
     * loadAdmob().
     */
    public InterstitialAd2(Context context, int rate, String label, String facebookPlacementId, String admobUnitId){
        MobileAds.initialize(context, context.getString(R.string.admob_id));
        userId = (new AppPrefs(context)).getUserId();
        this.label = label;
        this.facebookPlacementId = facebookPlacementId;
        this.admobUnitId = admobUnitId;

        this.rate = rate;
        this.facebookInterstitial = new com.facebook.ads.InterstitialAd(context, facebookPlacementId);
        this.admobInterstitial = new InterstitialAd(context);
    }
    /**
     * Field initializers run before the constructor body, so this default is replaced by the label
     * argument in both constructors.
     */
    private String label = "etc";
    private void request(int priority, NativeAdListener progressListener){
        // The chosen network is tried first, then the other one (1 = Facebook, 2 = AdMob)
        Integer[] p = {priority,priority==1?2:1};
        // Built before the try, so if the first load throws, the second network is still queued.
        // The catch reports the error and goes no further.
        this.priorities = new ArrayList<Integer>(Arrays.asList(p));
        try {

            listener = progressListener;
            tryNextNetwork();
        } catch (Exception e) {
            e.printStackTrace();
            // tryNextNetwork() also uses -1 for an unknown priority, so the network argument of
            // onError is 1, 2 or -1.
            if(progressListener!=null) progressListener.onError(-1,e.toString());
        }
    }

    private void tryNextNetwork(){
        // remove(0) needs a non-empty queue. fail() checks the size before calling here.
        switch(priorities.remove(0)){
            case 1:
                loadFacebook();
                break;
            case 2:
                loadAdmob();
                break;
            default:
                listener.onError(-1, "Set Priority Error");
        }
    }
    private void loadFacebook(){
        // The field is null after a failed Facebook load or after destroy().
        if(facebookInterstitial != null) {
            facebookInterstitial.setAdListener(new InterstitialAdListener() {
                @Override
                public void d(Ad ad) {
                    AnalyticsLogger.logCustomString("FACEBOOK_SHOW", "ADS_DISPLAYED", "FACEBOOK_FULL");
                }

                @Override
                public void e(Ad ad) {
                    AnalyticsLogger.logCustomString("FACEBOOK_SHOW", "ADS_DISMISSED", "FACEBOOK_FULL");
                    if (userId != null) AnalyticsLogger.logCustomString("FACEBOOK_SHOW", "FACEBOOK_DIMISS_UID", userId);
                    // onStatus(1) on dismissal is what the listener built by load() turns into a
                    // true result.
                    if (InterstitialAd2.this.listener != null) InterstitialAd2.this.listener.onStatus(1);
                }

                @Override
                public void onError(Ad ad, AdError adError) {
                    AnalyticsLogger.logCustomString("FACEBOOK_SHOW", "ADS_ERROR","FACEBOOK_FULL");
                    AnalyticsLogger.logCustomString("FACEBOOK_ERROR", "FACEBOOK_FULL", adError.b());
                    if (userId != null) AnalyticsLogger.logCustomString("FACEBOOK_SHOW", "FACEBOOK_FAIL_UID", userId);
                    // A network whose load failed is dropped for the life of this object. show()
                    // and isLoaded skip it, and a later load that reaches it requests nothing and
                    // reports nothing.
                    facebookInterstitial = null;
                    // The network number goes with the message, so a final onError tells which
                    // network failed last.
                    InterstitialAd2.this.fail(1, adError.b());
                }

                @Override
                public void a(Ad ad) {

                    AnalyticsLogger.logCustomString("FACEBOOK_SHOW", "ADS_LOADED", "FACEBOOK_FULL");
                    if (userId != null) AnalyticsLogger.logCustomString("FACEBOOK_SHOW", "FACEBOOK_LOAD_UID", userId);
                    // onLoaded(1) means the Facebook ad can now be shown by show().
                    if(listener!=null) listener.onLoaded(1);
                }

                @Override
                public void b(Ad ad) {

                    AnalyticsLogger.logCustomString("FACEBOOK_SHOW", "ADS_CLICK", "FACEBOOK_FULL");
                    if (userId != null) AnalyticsLogger.logCustomString("FACEBOOK_SHOW", "FACEBOOK_CLICK_UID", userId);
                    if(listener!=null) listener.onClicked(1);
                }

                @Override
                public void c(Ad ad) {
                    AnalyticsLogger.logCustomString("FACEBOOK_SHOW", "ADS_IMPRESSION", "FACEBOOK_FULL");
                }
            });

            AnalyticsLogger.logCustomString("FACEBOOK_SHOW", "ADS_REQUEST", "FACEBOOK_FULL");
            facebookInterstitial.a();
        }
    }

    private void loadAdmob(){
        if(admobInterstitial != null) {
            // The unit ID is read at each AdMob attempt, so an ID set by loadAd(String) is used by
            // the load that follows.
            admobInterstitial.setAdUnitId(this.admobUnitId);
            admobInterstitial.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    AnalyticsLogger.logCustomString("ADMOB_SHOW", "ADS_DISMISSED", "ADMOB_FULL");
                    // AdMob's dismissal reports onStatus(2), the counterpart of Facebook's
                    // onStatus(1).
                    if (listener != null) listener.onStatus(2);
                }

                @Override
                public void onAdOpened() {
                    super.onAdOpened();
                    AnalyticsLogger.logCustomString("ADMOB_SHOW", "ADS_DISPLAYED", "ADMOB_FULL");
                }

                @Override
                public void onAdClicked() {
                    super.onAdClicked();
                }

                @Override
                public void onAdImpression() {
                    super.onAdImpression();

                    AnalyticsLogger.logCustomString("ADMOB_SHOW", "ADS_IMPRESSION", "ADMOB_FULL");
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    String message = AdErrorMessages.getMessage(errorCode);
                    AnalyticsLogger.logCustomString("ADMOB_SHOW", "ADS_ERROR","ADMOB_FULL");
                    AnalyticsLogger.logCustomString("ADMOB_ERROR", "ADMOB_FULL", message);
                    // Cleared before fail(), so isLoaded() and show() ignore AdMob while Facebook
                    // is being tried.
                    admobInterstitial = null;

                    InterstitialAd2.this.fail(2, message);


                }

                @Override
                public void onAdLoaded() {

                    AnalyticsLogger.logCustomString("ADMOB_SHOW", "ADS_LOADED", "ADMOB_FULL");
                    // onLoaded(2) means the AdMob ad can now be shown by show().
                    if (listener != null)
                        listener.onLoaded(2);
                }

                @Override
                public void onAdLeftApplication() {
                    AnalyticsLogger.logCustomString("ADMOB_SHOW", "ADS_CLICK", "ADMOB_FULL");
                    // A click that leaves the app is reported as onClicked(2).
                    if (listener != null)
                        listener.onClicked(2);
                }
            });
            AnalyticsLogger.logCustomString("ADMOB_SHOW", "ADS_REQUEST","ADMOB_FULL");
            admobInterstitial.loadAd(new AdRequest.Builder().build());
        }
    }

    public void load(NativeAdListener listener){

        // Draws fall in 0 to 98. With rate 70, draws 0 to 69 try AdMob first; with rate 100, AdMob
        // always goes first.
        int rndVal = new Random().nextInt(99);
        if(rndVal < rate) this.request(2, listener);
        else this.request(1, listener);

    }


    /**
     * Loads with a built-in listener that only turns dismissal (onStatus) and no-ad (onClose) into
     * the single result for show(InterstitialCallback).
     */
    public void load() {
        load(new NativeAdListener() {
            @Override
            public void onStatus(int state) {
                // Cleared after firing so the result is delivered once. onStatus arrives when the
                // ad closes, so the result is true only at dismissal.
                if(resultListener!=null){ resultListener.onResult(true); resultListener = null; }
            }

            @Override
            public void onError(int state, String message) {

            }

            @Override
            public void onLoaded(int state) {

            }

            @Override
            public void onReset() {

            }

            @Override
            public void onClicked(int state) {

            }

            @Override
            public void onClose() {
                // onClose is sent only by show() when no ad is ready, so show(cb) then reports
                // false.
                if(resultListener!=null){ resultListener.onResult(false); resultListener = null; }
            }
        });
    }

    public interface InterstitialCallback{
        void onResult(boolean state);
    }
    /**
     * Set by show(cb) and read only by the listener that load() builds. Results arrive only when
     * that listener is the stored one.
     */
    public InterstitialCallback resultListener;
    public void show(InterstitialCallback listener) {
        // Stored before show(), because show() may call onClose at once, and that handler reads
        // this field.
        resultListener = listener;
        show();
    }



    public void show() {
        if(admobInterstitial != null) {
            admobInterstitial.isLoaded();
        }


        // AdMob wins when both networks are ready.
        if(admobInterstitial!=null && admobInterstitial.isLoaded()){
            admobInterstitial.show();
            // The built-in listener ignores onReset. The true result comes later from onStatus,
            // when the ad closes.
            if(listener!=null) listener.onReset();
        } else if(facebookInterstitial!=null && facebookInterstitial.c()) {
            facebookInterstitial.d();
            if(listener!=null) listener.onReset();
        } else {

            // No ad is ready. load()'s listener turns onClose into a false result. With no stored
            // listener, nothing is reported.
            if(listener!=null) listener.onClose();
        }
    }

    public boolean isLoaded(){
        // Uses the same conditions as show(), so true means show() will display an ad instead of
        // sending onClose.
        return (admobInterstitial != null && admobInterstitial.isLoaded()) || (facebookInterstitial != null && facebookInterstitial.c());
    }

    private void fail(int network, String message){
        // Example: AdMob fails with [1] left, so Facebook is tried. If Facebook also fails,
        // onError gets network 1 and its message.
        if(priorities != null && priorities.size() > 0) {
            tryNextNetwork();
        } else {
            // The network number is that of the last failure.
            if(listener != null) listener.onError(network, message);
        }
    }

    public void destroy(){
        // Listeners are cleared before release so no callback fires afterwards. The AdMob
        // interstitial is just detached and dropped.
        if(facebookInterstitial!=null){
            facebookInterstitial.setAdListener((InterstitialAdListener) null);
            facebookInterstitial.b();
            facebookInterstitial = null;
        }

        if(admobInterstitial!=null) {
            admobInterstitial.setAdListener(null);
            admobInterstitial = null;
        }

        // After this, both SDK fields are null, so a later load requests nothing and reports
        // nothing.
        this.listener = null;
        this.facebookPlacementId = null;
        this.admobUnitId = null;
        this.priorities = null;
        this.facebookInterstitial = null;

    }

    // Delegates under the names the newer version's screens call (admob_2040.AdMobManager).
    public void loadAd(String admobUnitId) { this.admobUnitId = admobUnitId; load(); }
    /**
     * The tag argument is ignored.
     */
    public void destroy(String tag) { destroy(); }

    // Under the names the newer version's screens call (admob_2040.InterstitialAd).
    public InterstitialAd2(String label, Context context) {
        // The rate comes from the same "global_admob_rate" preference as in BannerAd, defaulting
        // to 100. Both ad IDs come from string resources.
        this(context, new AppPrefs(context).getInt("global_admob_rate", 100), label,
                context.getString(R.string.facebook_ad_unit_id_full), context.getString(R.string.admob_unit_id_full_main));
    }

    /**
     * Sets the unit ID for the next AdMob attempt, then loads with the built-in listener.
     */
    public void load(String admobUnitId) { loadAd(admobUnitId); }

    /** Shows the ad when one is ready; the callback hears it closed, or failed and closed. */
    public void show(android.app.Activity activity, final adlistener.AdCallback callback) {
        // A true result calls onAdShown and then onAdClosed(true); a false result calls onAdFailed
        // and then onAdClosed(false). Because true arrives only on dismissal, onAdShown runs just
        // before onAdClosed. Results come only after the no-argument load().
        show(new InterstitialCallback() {
            @Override
            public void onResult(boolean shown) {
                if (callback == null) return;
                if (shown) callback.onAdShown(); else callback.onAdFailed();
                callback.onAdClosed(shown);
            }
        });
    }
}
