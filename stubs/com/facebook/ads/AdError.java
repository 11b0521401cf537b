package com.facebook.ads;

/** Stand-in for Facebook Audience Network's AdError: always "no fill"; b() is getErrorMessage. */
public class AdError {
    public String b() { return "No fill"; }
}
