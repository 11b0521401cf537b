/*
 * Shows which camera, front or back, the standby screen uses, with a paused marker and a close
 * button. The camera choice lives in the "is_cctv_front_camera_use" preference: switchCamera
 * writes it and showState reads it back, so the text always follows the stored value. The static
 * isActive flag tracks onResume and onPause for outside callers. pauseCamera's paused mark lasts
 * until the next onResume clears it.
 */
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
import com.code.bluegeny.myhomeview.firebase.AppPrefs;

/**
 * The camera standby page of the new standby screen: shows which camera is in use (the
 * "is_cctv_front_camera_use" setting) and a close button. isActive is true while it is resumed.
 */
public class CameraFragment extends Fragment {
    public static boolean isActive = false;

    private TextView stateText;
    private Button closeButton;
    private boolean paused = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(inflater.getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        stateText = new TextView(inflater.getContext());
        closeButton = new Button(inflater.getContext());
        closeButton.setText(R.string.standby_new_close);
        // requireActivity is cast to CCTV_Standby_Full_Activity_new, so this page must be hosted
        // by that activity.
        closeButton.setOnClickListener(v -> ((CCTV_Standby_Full_Activity_new) requireActivity()).onCloseKeyPressed());
        root.addView(stateText);
        root.addView(closeButton);
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        isActive = true;
        paused = false;
        // The text is refreshed on every resume, which picks up a camera switch made while the
        // page was away.
        showState();
    }

    @Override
    public void onPause() {
        super.onPause();
        isActive = false;
    }

    public void hideCloseButton(Context context) {
        // Before onCreateView the button does not exist and the call does nothing.
        if (closeButton != null) closeButton.setVisibility(View.GONE);
    }

    /** The user left the screen: the page shows the camera as paused until it resumes. */
    public void pauseCamera() {
        paused = true;
        showState();
    }

    public void switchCamera(boolean front) {
        // Without an attached context the preference is not written and the text is unchanged.
        if (getContext() == null) return;
        new AppPrefs(getContext()).putBoolean("is_cctv_front_camera_use", front);
        showState();
    }

    private void showState() {
        // Called before the view exists or after detaching, it returns without touching the text.
        if (stateText == null || getContext() == null) return;
        boolean front = new AppPrefs(getContext()).getBoolean("is_cctv_front_camera_use");
        String text = getString(front ? R.string.prd_activity_camera_front : R.string.prd_activity_camera_back);
        // For example, the back camera while paused shows the back-camera label, " - " and the
        // paused label.
        stateText.setText(paused ? text + " - " + getString(R.string.standby_new_paused) : text);
    }
}
