package com.google.android.gms.ads;

/** Stand-in for AdMob's AdRequest. */
public class AdRequest {
    /** AdMob's error code for "no ad to show". */
    public static final int ERROR_CODE_NO_FILL = 3;

    public static class Builder {
        public AdRequest build() { return new AdRequest(); }
    }
}
