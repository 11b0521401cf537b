/*
 * Loads an interstitial and a banner with ad unit ids that get no fill, and records each callback
 * as text in heard, in the order it arrives. Each test idles the main looper so queued load
 * results are delivered. It then compares the whole list, so an extra or missing callback fails
 * the test.
 */
package com.code.bluegeny.myhomeview.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** No ad network fills: the app's no-ad paths run (both networks tried, then closed or reported). */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NoFillTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own activity and an empty
     * heard list.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final List<String> heard = new ArrayList<>();

    @Test
    public void theLoginInterstitialFailsOnBothNetworksAndShowingItCloses() {
        InterstitialAd2 ad = new InterstitialAd2(activity, 100, "Google_Login", "fb-full", "admob-full");
        ad.load(new NativeAdListener() {
            @Override public void onClose() { heard.add("close"); }
            @Override public void onStatus(int network) { heard.add("shown " + network); }
            @Override public void onError(int network, String message) { heard.add("error " + network + " " + message); }
            @Override public void onReset() { heard.add("reset"); }
            @Override public void onLoaded(int network) { heard.add("loaded " + network); }
            @Override public void onClicked(int network) { heard.add("clicked " + network); }
        });
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ad.isLoaded());
        ad.show();   // google_login_Activity opens the main screen on onClose
        // Only one error reaches the listener, tagged with network 1. show() with nothing loaded
        // goes to onClose, and no loaded or shown entry appears.
        assertEquals(Arrays.asList("error 1 No fill", "close"), heard);
    }

    @Test
    public void aBannerStaysEmptyAndReportsTheLastFailure() {
        FrameLayout container = new FrameLayout(activity);
        new BannerAd(activity, container, "fb-banner", "admob-banner").load(new ProgressCallback() {
            @Override public void onCount(int count) { heard.add("count " + count); }
            @Override public void onStatus(int status) { heard.add("status " + status); }
            @Override public void onMessage(String message) { heard.add(message); }
        });
        shadowOf(Looper.getMainLooper()).idle();
        // The banner reports the failure once through onMessage, never calls onCount or onStatus,
        // and adds no view to the container.
        assertEquals(Arrays.asList("No fill"), heard);
        assertEquals(0, container.getChildCount());
    }
}
