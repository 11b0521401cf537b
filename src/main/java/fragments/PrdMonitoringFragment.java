package fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.code.bluegeny.myhomeview.R;
import com.code.bluegeny.myhomeview.activity_new_cctv.standby_activity_new.CCTV_Standby_Full_Activity_new;

/**
 * The periodic monitoring page of the new standby screen. Started by a remote request
 * (argument REMOTE_TURN_ON) it answers the viewer with the periodic monitoring state; its close
 * button stops the monitoring and goes back to the camera standby page. It shows the count of uploads that
 * failed.
 */
public class PrdMonitoringFragment extends Fragment {
    public static boolean isActive = false;

    private TextView failText;
    private Button closeButton;

    /** The page shows the failed-upload count while it is active. */
    public static boolean isAvailable() {
        return isActive;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(inflater.getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(inflater.getContext());
        title.setText(R.string.standby_new_prd_on);
        failText = new TextView(inflater.getContext());
        closeButton = new Button(inflater.getContext());
        closeButton.setText(R.string.standby_new_close);
        closeButton.setOnClickListener(v -> {
            CCTV_Standby_Full_Activity_new activity = (CCTV_Standby_Full_Activity_new) requireActivity();
            activity.stopPrdMonitor(false);
            activity.showCctvStandby();
        });
        root.addView(title);
        root.addView(failText);
        root.addView(closeButton);
        Bundle args = getArguments();
        if (args != null && args.getBoolean("REMOTE_TURN_ON", false)) {
            ((CCTV_Standby_Full_Activity_new) requireActivity()).sendPeriodState(true);
            args.remove("REMOTE_TURN_ON");
        }
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        isActive = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        isActive = false;
    }

    public void hideCloseButton(Context context) {
        if (closeButton != null) closeButton.setVisibility(View.GONE);
    }

    public void updateFailCount(int count) {
        if (failText != null) failText.setText(getString(R.string.standby_new_fail_count, count));
    }

    /** The photo report's page is on screen. */
    public static boolean isPrdRunning() {
        return isActive;
    }
}
