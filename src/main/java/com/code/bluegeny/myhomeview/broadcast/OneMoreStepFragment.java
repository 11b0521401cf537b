/*
 * Shows a JavaScript-enabled WebView page chosen by device language, the stored login email, and a
 * button that records a tracking event and opens IntroDialog. A static resumed flag is set in
 * onResume and cleared in onPause and onDestroy, and isFragmentResumed reads it. Because the flag
 * is static, every instance shares it and the most recent lifecycle call decides its value.
 */
package com.code.bluegeny.myhomeview.broadcast;

import android.app.Fragment;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.code.bluegeny.myhomeview.R;
import com.code.bluegeny.myhomeview.WebPOST.URLhelper;
import com.code.bluegeny.myhomeview.dialog.IntroDialog;
import com.code.bluegeny.myhomeview.firebase.AppPrefs;
import com.code.bluegeny.myhomeview.firebase.CrashReporter;
import com.code.bluegeny.myhomeview.firebase.DeviceUtils;
import com.code.bluegeny.myhomeview.firebase.database.UserDatabase;

public class OneMoreStepFragment  extends Fragment {
    private static String tag = "GN_OneMoreStep_frag";
    private static boolean resumed=false;
    private WebView webView = null;
    private View rootView;

    public OneMoreStepFragment() {
        super();
    }
    /**
     * Static, so callers can query the state without holding a reference to the fragment.
     */
    static public  boolean isFragmentResumed()
    {
        return resumed;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        CrashReporter.logField(tag, "onCreateView()");

        rootView = inflater.inflate(R.layout.fragment_onemorestep_layout, container, false);
        // The instance survives configuration changes, but the WebView is rebuilt with each new
        // view.
        setRetainInstance(true);

        if (!isAdded())
            CrashReporter.reportPairTrace(tag, "onCreateView():isAdded()=false", "Fragment Not Attached: Context=NULL");

        webView = (WebView) rootView.findViewById(R.id.webview_onemore);
        try {
            // A failure here is only recorded; the page is still loaded below.
            webView.getSettings().setJavaScriptEnabled(true);
        }catch(Exception e)
        {
            CrashReporter.recordException(e);
        }

        // pick the page for the device language
        String local = getResources().getConfiguration().locale.getLanguage();

        String onemoreURL = new String(Base64.decode(URLhelper.OneMoreStep(), Base64.DEFAULT));
        // Language "ko" selects OneMoreStep; every other language selects OneMoreStepEN.
        String textURL = local.equals( "ko" ) ? onemoreURL : new String(Base64.decode(URLhelper.OneMoreStepEN(), Base64.DEFAULT));

        //  login ID 표시
        TextView view = (TextView)rootView.findViewById( R.id.textView_oneMore_loginEmail );
        // The stored email fills the argument of the current_loginID format string.
        String str = getString( R.string.current_loginID, new AppPrefs( getActivity() ).getUserEmail() );
        view.setText( str );

        Button button;
        button = (Button)rootView.findViewById( R.id.button_see_detail );
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String id = new AppPrefs( getActivity() ).getUserIdOrExit();
                String deviceID = DeviceUtils.getAndroidId( getActivity() );
                // Records the user ID, the Android ID and a fixed event label before the dialog
                // opens.
                new UserDatabase().setUserTracking( id, deviceID, "ONEMORE_FRAG:SHOW DETAIL INTRO" );

                IntroDialog introDialog = new IntroDialog( getActivity(), false );
                introDialog.show();
            }
        });

        // The page is loaded only after the text and button are set up.
        webView.loadUrl( textURL );
        return rootView;
    }

    @Override
    public void onResume() {
        CrashReporter.logField(tag, "onResume()");
        super.onResume();
        resumed = true;
    }

    @Override
    public void onDestroyView() {
        // The WebView belongs to this view, so it is destroyed with it while the retained fragment
        // lives on; the next onCreateView looks up a new one.
        if( webView != null ) {
            webView.destroy();
            webView = null;
        }
        rootView = null;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        CrashReporter.logField(tag, "onDestroy()");
        resumed=false;
        super.onDestroy();
    }

    @Override
    public void onPause()
    {
        CrashReporter.logField(tag, "onPause()");
        super.onPause();
        resumed = false;
    }

}
