package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import java.util.List;

/**
 * Stand-in for Facebook Audience Network's NativeAd: a(flag) = loadAd (no fill), d() = destroy,
 * e() = isAdLoaded (never), i/k/l/m = title, body, call to action, social context, f() = icon.
 */
public class NativeAd implements Ad {
    /** MediaCacheFlag; e = ALL. */
    public enum b { e }

    /** An ad image. */
    public static class Image {
    }

    private AdListener listener;

    public NativeAd(Context context, String placementId) {}

    public void setAdListener(AdListener listener) { this.listener = listener; }

    public void a(b mediaCacheFlag) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) listener.onError(this, new AdError());
        });
    }

    public void d() { listener = null; }
    public boolean e() { return false; }
    public String i() { return null; }
    public String k() { return null; }
    public String l() { return null; }
    public String m() { return null; }
    public Image f() { return null; }

    public static void downloadAndDisplayImage(Image image, ImageView view) {}

    public void registerViewForInteraction(View view, List<View> clickableViews) {}
}
