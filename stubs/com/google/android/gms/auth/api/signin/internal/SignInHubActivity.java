package com.google.android.gms.auth.api.signin.internal;

import android.app.Activity;
import android.os.Bundle;

import com.google.android.gms.auth.api.signin.GoogleSignIn;

/**
 * Stand-in for Play services' account-picker screen that GoogleSignInClient.getSignInIntent()
 * opens: it shows nothing, signs in the account of the setting {@code standin.account} and
 * finishes at once with RESULT_OK and that account in its result data. Under Robolectric the
 * launcher or a test starts it from the recorded startActivityForResult and hands its result back.
 */
public class SignInHubActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_OK, GoogleSignIn.signIn(this));
        finish();
    }
}
