package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import standin.StandIn;

/**
 * Stand-in for play-services-auth's GoogleSignIn (the Play services app it talks to is absent).
 * The account is the one the setting {@code standin.account} names; it counts as signed in from
 * the moment the sign-in screen returned it until signOut or revokeAccess, kept in the app's
 * preferences as Play services keeps it.
 */
public final class GoogleSignIn {
    static final String EXTRA_ACCOUNT = "googleSignInAccount";
    private static final String PREFS = "com.google.android.gms.signin";

    private GoogleSignIn() {}

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient(context);
    }

    /** The signed-in account, or null when nobody has signed in. */
    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        String email = prefs(context).getString("account", null);
        return email == null ? null : new GoogleSignInAccount(email);
    }

    /** For the stand-in sign-in screen: signs in the set account; gives the screen's result data. */
    public static Intent signIn(Context context) {
        prefs(context).edit().putString("account", StandIn.account()).apply();
        return new Intent().putExtra(EXTRA_ACCOUNT, StandIn.account());
    }

    static void signOut(Context context) {
        prefs(context).edit().remove("account").apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
