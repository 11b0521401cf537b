package fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.code.bluegeny.myhomeview.R;
import com.code.bluegeny.myhomeview.google_login.google_login_Activity;

/**
 * The login step of Splash_Login_Activity: shows the Google sign-in button, which opens the app's
 * sign-in screen (google_login_Activity) and closes the host screen.
 */
public class LoginFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.google_login_layout, container, false);
        view.findViewById(R.id.loginbutton_googlesignin_layout).setVisibility(View.VISIBLE);
        view.findViewById(R.id.Button_google_signin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() == null) return;
                startActivity(new Intent(getActivity(), google_login_Activity.class));
                getActivity().finish();
            }
        });
        return view;
    }

    /** Back may close the screen unless a sign-in is under way. */
    public boolean canFinish() {
        return !google_login_Activity.signInInProgress;
    }
}
