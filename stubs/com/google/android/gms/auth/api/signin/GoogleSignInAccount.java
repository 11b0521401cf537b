package com.google.android.gms.auth.api.signin;

import android.net.Uri;

/**
 * Stand-in for play-services-auth's GoogleSignInAccount. Its ID token is the account's e-mail
 * address itself: the FirebaseAuth stand-in takes it as the name of the account to sign in.
 */
public class GoogleSignInAccount {
    private final String email;

    public GoogleSignInAccount(String email) { this.email = email; }

    public String getEmail() { return email; }
    public String getIdToken() { return email; }
    /** The stand-in account has no photo. */
    public Uri getPhotoUrl() { return null; }
}
