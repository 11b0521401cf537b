package cctv;

import com.code.bluegeny.myhomeview.activity.CCTV_view_Activity;

/**
 * The live view's state as the viewer's main screen asks for it: whether the live-view screen
 * (CCTV_view_Activity) runs, and the listener of its end.
 */
public class CctvViewHelper {

    /** Hears the end of a live view; success tells whether it was connected. */
    public interface CctvCloseListener {
        void onClose(boolean success);
    }

    public static boolean isCctvRunning() {
        return CCTV_view_Activity.isActivityActive();
    }
}
