package com.facebook.ads;

/**
 * Stand-in for Facebook Audience Network's Ad. Ad servers can't be had here: every load of the
 * stand-in ads ends in the "no fill" error, posted to the main looper as the SDK would, so the
 * app's no-ad paths run. The one-letter names (a_2, b, c, d, n) are the obfuscated names the app
 * calls; they are thin aliases of the real-named classes.
 */
public interface Ad {
}
