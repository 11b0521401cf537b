package fragments;

import com.code.bluegeny.myhomeview.R;
import com.code.bluegeny.myhomeview.activity_new_cctv.standby_activity_new.CCTV_Standby_Full_Activity_new;

/** The motion detection page of the new standby screen (see ModePage). */
public class MotionDetectFragment extends ModePage {
    public static boolean isActive = false;

    public MotionDetectFragment() {
        super(R.string.standby_new_motion_on);
    }

    /** The page shows the failed-upload count while it is active. */
    public static boolean hasFailedFiles() {
        return isActive;
    }

    /** Motion detection's page is on screen (MainActivity_Flipper asks before starting it again). */
    public static boolean isMotionRunning() {
        return isActive;
    }

    @Override
    void setActive(boolean active) {
        isActive = active;
    }

    @Override
    void stopMode(CCTV_Standby_Full_Activity_new activity) {
        activity.stopMotionDetect(false);
    }

    @Override
    void sendModeOn(CCTV_Standby_Full_Activity_new activity) {
        activity.sendMotionState(true);
    }
}
