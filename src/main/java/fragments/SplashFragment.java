/*
 * Shows the splash layout for one second and then asks Splash_Login_Activity to switch to the
 * login fragment. The timer is posted on the main thread in onResume and removed in onPause, so
 * leaving and returning restarts the full second.
 */
package fragments;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.code.bluegeny.myhomeview.R;
import com.code.bluegeny.myhomeview.activity.viewer_mode.login_activity.splash_login.Splash_Login_Activity;

/**
 * The splash of Splash_Login_Activity: shows the splash layout, then after a second hands over to
 * the login fragment in the same container.
 */
public class SplashFragment extends Fragment {
    private static final long SPLASH_MS = 1000;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable next = new Runnable() {
        @Override
        public void run() {
            // The host and resumed checks keep the switch from running under a different activity
            // or for a page that is no longer in front.
            if (getActivity() instanceof Splash_Login_Activity && isResumed())
                ((Splash_Login_Activity) getActivity()).showLoginFragment();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.splash_layout, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        handler.postDelayed(next, SPLASH_MS);
    }

    @Override
    public void onPause() {
        // Removing the pending runnable here stops a switch from firing while the page is paused.
        handler.removeCallbacks(next);
        super.onPause();
    }
}
