package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import java.util.List;

/**
 * Obfuscated Facebook Audience Network NativeAd, as the app's native ad calls it: a(listener) =
 * setAdListener, c() = loadAd (no fill), a(view, views) = registerViewForInteraction, static
 * a(image, view) = downloadAndDisplayImage, a = Image; the rest as NativeAd.
 */
public class n extends NativeAd implements a_2 {
    /** Image. */
    public static class a extends Image {
    }

    private d listener;

    public n(Context context, String placementId) { super(context, placementId); }

    public void a(d listener) { this.listener = listener; }

    public void c() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) listener.a(this, new c());
        });
    }

    @Override
    public void d() { listener = null; }

    @Override
    public a f() { return null; }

    public void a(View view, List<View> clickableViews) { registerViewForInteraction(view, clickableViews); }

    public static void a(a image, ImageView view) { downloadAndDisplayImage(image, view); }
}
