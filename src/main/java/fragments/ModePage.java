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
 * A mode page of the new standby screen (motion detection, periodic monitoring): its title, the
 * count of uploads that failed, and a close button that stops the mode and goes back to the camera
 * standby page. Started by a remote request (argument REMOTE_TURN_ON) it answers the viewer with
 * the mode's state. Each page keeps its own static isActive flag, which its callers read; the page
 * sets it through setActive while it is resumed.
 */
abstract class ModePage extends Fragment {
    private final int titleResId;
    private TextView failText;
    private Button closeButton;

    ModePage(int titleResId) {
        this.titleResId = titleResId;
    }

    /** Sets the page's own isActive flag. */
    abstract void setActive(boolean active);

    /** Stops the page's mode. */
    abstract void stopMode(CCTV_Standby_Full_Activity_new activity);

    /** Tells the viewer the mode is on. */
    abstract void sendModeOn(CCTV_Standby_Full_Activity_new activity);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(inflater.getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(inflater.getContext());
        title.setText(titleResId);
        failText = new TextView(inflater.getContext());
        closeButton = new Button(inflater.getContext());
        closeButton.setText(R.string.standby_new_close);
        closeButton.setOnClickListener(v -> {
            CCTV_Standby_Full_Activity_new activity = (CCTV_Standby_Full_Activity_new) requireActivity();
            stopMode(activity);
            activity.showCctvStandby();
        });
        root.addView(title);
        root.addView(failText);
        root.addView(closeButton);
        Bundle args = getArguments();
        if (args != null && args.getBoolean("REMOTE_TURN_ON", false)) {
            sendModeOn((CCTV_Standby_Full_Activity_new) requireActivity());
            args.remove("REMOTE_TURN_ON");
        }
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        setActive(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        setActive(false);
    }

    public void hideCloseButton(Context context) {
        if (closeButton != null) closeButton.setVisibility(View.GONE);
    }

    public void updateFailCount(int count) {
        if (failText != null) failText.setText(getString(R.string.standby_new_fail_count, count));
    }
}
