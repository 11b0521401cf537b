package com.facebook.ads;

/**
 * Obfuscated Facebook Audience Network AdListener, as the app's native ad calls it:
 * a(ad, error) = onError, a(ad) = onAdLoaded, b = onAdClicked, c = onLoggingImpression.
 */
public interface d {
    void a(a_2 ad, c error);
    void a(a_2 ad);
    void b(a_2 ad);
    void c(a_2 ad);
}
