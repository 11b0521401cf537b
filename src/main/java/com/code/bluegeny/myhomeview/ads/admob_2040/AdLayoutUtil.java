package com.code.bluegeny.myhomeview.ads.admob_2040;

import android.view.View;
import android.widget.LinearLayout;

/** Fits an ad container to its content: shown while it holds an ad view, gone when empty. */
public class AdLayoutUtil {
    public static void adjust(LinearLayout container) {
        if (container == null) return;
        container.setVisibility(container.getChildCount() > 0 ? View.VISIBLE : View.GONE);
    }

    /** A banner was loaded into the container: it shows (adjust hides it again while empty). */
    public static void showAdView(LinearLayout container) {
        adjust(container);
    }

    // Under the names the video play screens call.
    public static void updateLayout(LinearLayout container) { adjust(container); }
    public static void adjustLayout(LinearLayout container) { adjust(container); }
}
