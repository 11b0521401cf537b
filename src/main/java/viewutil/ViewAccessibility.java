package viewutil;

import android.widget.ImageButton;

import androidx.core.view.ViewCompat;

/** Makes an icon-only button readable: focusable, and its description shown as its tooltip. */
public final class ViewAccessibility {
    private ViewAccessibility() {}

    public static void apply(ImageButton button) {
        if (button == null) return;
        button.setFocusable(true);
        ViewCompat.setImportantForAccessibility(button, ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_YES);
        if (button.getContentDescription() != null)
            ViewCompat.setTooltipText(button, button.getContentDescription());
    }
}
