/*
 * Restyles an ImageButton for its pressed and enabled states, choosing the approach by API level.
 * On API 21 and above, each tint method wraps the button's current image, mutates it, applies a
 * color state list from resources and sets it back on the button. Below API 21 it assigns a state
 * drawable as the background instead. The class holds no state.
 */
package com.code.bluegeny.myhomeview;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import androidx.core.graphics.drawable.DrawableCompat;
import android.view.View;
import android.widget.ImageButton;

public class ImageButtonTint {
    public static void applyGrayTint(ImageButton thumnail_rec_dialog_btn) {

        // Drawable tint lists are used only from API 21. Older devices get a background selector
        // and a fixed color filter instead.
        if (Build.VERSION.SDK_INT >= 21) {
            ColorStateList enable_thumbtrack = thumnail_rec_dialog_btn.getResources().getColorStateList(R.color.custom_imgbutton_gray);

            Drawable drawable    = DrawableCompat.wrap( thumnail_rec_dialog_btn.getDrawable());
            // mutate() gives this drawable its own state, so the tint does not spread to other
            // views that show the same image resource.
            drawable.mutate();
            DrawableCompat.setTintList(drawable,enable_thumbtrack);
            thumnail_rec_dialog_btn.setImageDrawable(drawable);

        }
        else {
            thumnail_rec_dialog_btn.setBackgroundResource(R.drawable.custom_imagebutton_state);
            // A flat mid gray, 125 on each channel, so on old devices the icon looks the same in
            // every state.
            thumnail_rec_dialog_btn.setColorFilter(Color.rgb(125, 125, 125));
        }

        return;
    }

    public static void applyWhiteTint(ImageButton imageButton) {
        if (Build.VERSION.SDK_INT >= 21) {
            ColorStateList enable_thumbtrack = imageButton.getResources().getColorStateList(R.color.custom_imgbutton_white);

            Drawable drawable    = DrawableCompat.wrap( imageButton.getDrawable());
            drawable.mutate();
            DrawableCompat.setTintList(drawable,enable_thumbtrack);
            imageButton.setImageDrawable(drawable);
        }
        else {
            // Below API 21 the image itself stays untinted; only the background selector changes.
            imageButton.setBackgroundResource(R.drawable.selector_circle_darktrandparent);
        }
    }

    /**
     * On API 21 and above this uses the same white color list as applyWhiteTint; only the pre-21
     * background differs.
     */
    public static void applyDefaultTint(ImageButton muteBtn) {
        if (Build.VERSION.SDK_INT >= 21) {
            ColorStateList enable_thumbtrack = muteBtn.getResources().getColorStateList(R.color.custom_imgbutton_white);

            Drawable drawable    = DrawableCompat.wrap( muteBtn.getDrawable());
            drawable.mutate();
            DrawableCompat.setTintList(drawable,enable_thumbtrack);
            muteBtn.setImageDrawable(drawable);
        }
        else {
            muteBtn.setBackgroundResource(R.drawable.custom_imagebutton_state);
        }
    }


    /**
     * GONE also frees the button's layout space, unlike INVISIBLE.
     */
    public static void hide(ImageButton dummyBtn) {
        dummyBtn.setVisibility(View.GONE);
    }
}
