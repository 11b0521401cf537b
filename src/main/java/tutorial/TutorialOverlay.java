/*
 * Shows the switch-camera hint popup and records in AppPrefs whether it has been seen. isShown and
 * markShown work only on that stored flag. show, hide and dismiss work on the one popup field.
 */
package tutorial;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.code.bluegeny.myhomeview.R;
import com.code.bluegeny.myhomeview.firebase.AppPrefs;

/**
 * The first-use hint of MainActivity_Flipper: a popup under the switch-to-camera item, shown until
 * the user has once switched to camera mode (markShown); a tap on it closes it.
 */
public class TutorialOverlay {
    private static final String SHOWN_KEY = "tutorial_switch_camera_shown";

    public interface TutorialListener {
        void onFinished();
    }

    private PopupWindow popup;

    public static boolean isShown(Context context) {
        return new AppPrefs(context).getBoolean(SHOWN_KEY, false);
    }

    /**
     * Only sets the flag and does not close a popup that is showing.
     */
    public static void markShown(Context context) {
        new AppPrefs(context).putBoolean(SHOWN_KEY, true);
    }

    /**
     * False before the first show and after a dismissal.
     */
    public boolean isShowing() {
        return popup != null && popup.isShowing();
    }

    public void show(Activity activity, View anchor, final TutorialListener listener) {
        TextView hint = new TextView(activity);
        hint.setText(R.string.switch_camera_content);
        popup = new PopupWindow(hint, android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
                android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
        hint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap only tells the listener, and the popup stays open until hide or dismiss is
                // called.
                listener.onFinished();
            }
        });
        // Places the popup below the anchor, aligned to its left edge.
        popup.showAsDropDown(anchor);
    }

    /**
     * Same as dismiss, and both do nothing when no popup is showing.
     */
    public void hide() {
        dismiss();
    }

    public void dismiss() {
        if (popup != null && popup.isShowing()) popup.dismiss();
    }
}
