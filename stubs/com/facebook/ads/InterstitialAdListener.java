package com.facebook.ads;

/** Stand-in for Facebook Audience Network's InterstitialAdListener: d = displayed, e = dismissed. */
public interface InterstitialAdListener extends AdListener {
    void d(Ad ad);
    void e(Ad ad);
}
