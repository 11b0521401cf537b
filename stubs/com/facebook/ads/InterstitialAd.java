package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for Facebook Audience Network's InterstitialAd: a() = loadAd (no fill), b() = destroy,
 * c() = isAdLoaded (never), d() = show.
 */
public class InterstitialAd implements Ad {
    private InterstitialAdListener listener;

    public InterstitialAd(Context context, String placementId) {}

    public void setAdListener(InterstitialAdListener listener) { this.listener = listener; }

    public void a() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) listener.onError(this, new AdError());
        });
    }

    public void b() { listener = null; }
    public boolean c() { return false; }
    public void d() {}
}
