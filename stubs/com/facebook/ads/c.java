package com.facebook.ads;

/** Obfuscated name of Facebook Audience Network's AdError, as the app calls it. */
public class c extends AdError {
}
