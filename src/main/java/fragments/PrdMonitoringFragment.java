package fragments;

import com.code.bluegeny.myhomeview.R;
import com.code.bluegeny.myhomeview.activity_new_cctv.standby_activity_new.CCTV_Standby_Full_Activity_new;

/** The periodic monitoring page of the new standby screen (see ModePage). */
public class PrdMonitoringFragment extends ModePage {
    public static boolean isActive = false;

    public PrdMonitoringFragment() {
        super(R.string.standby_new_prd_on);
    }

    /** The page shows the failed-upload count while it is active. */
    public static boolean isAvailable() {
        return isActive;
    }

    /** The photo report's page is on screen. */
    public static boolean isPrdRunning() {
        return isActive;
    }

    @Override
    void setActive(boolean active) {
        isActive = active;
    }

    @Override
    void stopMode(CCTV_Standby_Full_Activity_new activity) {
        activity.stopPrdMonitor(false);
    }

    @Override
    void sendModeOn(CCTV_Standby_Full_Activity_new activity) {
        activity.sendPeriodState(true);
    }
}
