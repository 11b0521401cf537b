package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

/** Stand-in for play-services-auth's GoogleSignInOptions: the stand-in sign-in takes none of them into account. */
public class GoogleSignInOptions {
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions();

    public static class Builder {
        public Builder(GoogleSignInOptions options) {}
        /**
         * Ignores each argument; Play services records them in the options.
         */
        public Builder requestIdToken(String serverClientId) { return this; }
        public Builder requestEmail() { return this; }
        public Builder requestScopes(Scope scope, Scope... more) { return this; }
        public GoogleSignInOptions build() { return new GoogleSignInOptions(); }
    }
}
