/*
 * Builds an exit dialog in code: a vertical layout holding an ad slot and two buttons, with the ad
 * requested as soon as the object is made. The loading flag and isLoaded together stop reload from
 * starting a second request. The callbacks clear the flag, and release resets the state so reload
 * can run again. What the buttons do is set by the caller through the two listener setters.
 */
package com.code.bluegeny.myhomeview.ads.admob_2040;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.code.bluegeny.myhomeview.R;
import com.code.bluegeny.myhomeview.ads.NativeAd;
import com.code.bluegeny.myhomeview.ads.ResultCallback;

/**
 * The exit dialog with a native ad (the app's ads.NativeAd) above its Close and Cancel buttons.
 * The ad is requested when the dialog is made and again by reload; release drops it.
 */
public class NativeAdDialog {
    private final Activity activity;
    private final Dialog dialog;
    private final LinearLayout adHolder;
    private final Button closeButton;
    private final Button negativeButton;
    /**
     * Set by the constructor's reload and by each later reload; null only after release.
     */
    private NativeAd nativeAd;
    /**
     * True from the request until either callback fires, which blocks overlapping reloads.
     */
    private boolean loading = false;

    public NativeAdDialog(Activity activity) {
        this.activity = activity;
        dialog = new Dialog(activity);
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        adHolder = new LinearLayout(activity);
        closeButton = new Button(activity);
        closeButton.setText(R.string.exit);
        negativeButton = new Button(activity);
        negativeButton.setText(R.string.alert_cancle);
        root.addView(adHolder);
        root.addView(closeButton);
        root.addView(negativeButton);
        dialog.setContentView(root);
        reload();
    }

    /** Requests a native ad, unless one is loading or loaded. */
    public void reload() {
        // After a failed load both checks are false, so a new ad is requested.
        if (loading || isLoaded()) return;
        nativeAd = new NativeAd(activity, activity.getString(R.string.facebook_ad_unit_id_native));
        // The new ad's container replaces any earlier one before loading, so the slot fills in
        // place when the ad arrives.
        adHolder.removeAllViews();
        adHolder.addView(nativeAd.getContainer());
        loading = true;
        nativeAd.load(new ResultCallback() {
            @Override
            public void onFailure(String message) {
                loading = false;
            }

            @Override
            public void onResult(int count) {
                loading = false;
            }

            @Override
            public void onProgress(int count) {
            }
        });
    }

    public boolean isLoaded() {
        return nativeAd != null && nativeAd.isLoaded();
    }

    public boolean isLoading() {
        return loading;
    }

    public void setCloseListener(View.OnClickListener listener) {
        closeButton.setOnClickListener(listener);
    }

    public void setNegativeListener(View.OnClickListener listener) {
        negativeButton.setOnClickListener(listener);
    }

    public void show() {
        dialog.show();
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }

    public void dismiss() {
        // Checking isShowing lets dismiss be called when the dialog is already closed.
        if (dialog.isShowing()) dialog.dismiss();
    }

    /** Drops the ad (from); the dialog can load a new one by reload. */
    public void release(String from) {
        if (nativeAd != null) nativeAd.destroy();
        nativeAd = null;
        loading = false;
        // Emptying the holder detaches the destroyed ad's view, so the next reload starts from a
        // blank slot.
        adHolder.removeAllViews();
    }
}
