package com.facebook.ads;

import android.content.Context;

/** Obfuscated name of Facebook Audience Network's AdChoicesView, as the app calls it. */
public class b extends AdChoicesView {
    public b(Context context, n ad, boolean expandable) { super(context, ad, expandable); }
}
