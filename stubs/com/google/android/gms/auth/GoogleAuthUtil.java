// Stand-in for play-services-auth's GoogleAuthUtil (com.google.android.gms.auth), the token source of the
// Google API client's GoogleAccountCredential. The token names the account; the Drive REST stand-in
// (standin.DriveRestTransport) keeps each account's files in that account's folder of the Drive stand-in.
package com.google.android.gms.auth;

import android.content.Context;

public final class GoogleAuthUtil {
    public static final String TOKEN_PREFIX = "standin:";

    private GoogleAuthUtil() {}

    public static String getToken(Context context, String accountName, String scope) throws GoogleAuthException {
        if (accountName == null || accountName.isEmpty()) {
            throw new GoogleAuthException("no account selected");
        }
        return TOKEN_PREFIX + accountName;
    }

    public static void clearToken(Context context, String token) {
        // tokens are made afresh from the account name at each getToken: nothing is cached
    }
}
