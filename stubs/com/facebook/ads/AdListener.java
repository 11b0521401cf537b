package com.facebook.ads;

/**
 * Stand-in for Facebook Audience Network's AdListener, under the obfuscated names the app calls:
 * a = onAdLoaded, b = onAdClicked, c = onLoggingImpression.
 */
public interface AdListener {
    void onError(Ad ad, AdError error);
    void a(Ad ad);
    void b(Ad ad);
    void c(Ad ad);
}
