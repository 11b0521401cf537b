package com.facebook.ads;

/** Obfuscated name of Facebook Audience Network's Ad, as the app calls it. */
public interface a_2 extends Ad {
}
