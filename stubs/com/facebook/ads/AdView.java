/*
 * Stays an empty view; the real AdView fetches and displays a banner ad.
 */
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

/** Stand-in for Facebook Audience Network's banner AdView: a() = loadAd (no fill), b() = destroy. */
public class AdView extends FrameLayout implements Ad {
    private AdListener listener;

    public AdView(Context context, String placementId, AdSize size) { super(context); }

    public void setAdListener(AdListener listener) { this.listener = listener; }

    public void a() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) listener.onError(this, new AdError());
        });
    }

    public void b() { listener = null; }
}
