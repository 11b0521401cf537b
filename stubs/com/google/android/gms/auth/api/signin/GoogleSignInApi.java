package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.Status;

/** Stand-in for play-services-auth's GoogleSignInApi: reads the result of the sign-in intent. */
public class GoogleSignInApi {
    /** Success with the account the sign-in screen put in {@code data}; cancelled without one. */
    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        if (data == null) return null;
        String email = data.getStringExtra(GoogleSignIn.EXTRA_ACCOUNT);
        return email == null ? new GoogleSignInResult(null, Status.RESULT_CANCELED)
                : new GoogleSignInResult(new GoogleSignInAccount(email), Status.RESULT_SUCCESS);
    }
}
