// Stand-in for play-services-auth's GoogleAuthException (com.google.android.gms.auth), which the Google
// API client's GoogleAccountCredential names; the Play services app behind it is absent.
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {
    public GoogleAuthException(String message) {
        super(message);
    }
}
