package com.code.bluegeny.myhomeview.firebase;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

/**
 * Gets the signed-in user's Firebase ID token, which the app's web endpoints take as "tokenid".
 * The callback runs only when a token arrives; without a user or on failure nothing follows.
 */
public class TokenFetcher {

    public interface TokenCallback {
        void onToken(String token);
    }

    public void fetchToken(final TokenCallback callback) {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user == null) {
            CrashReporter.logField("GN_TokenFetcher", "fetchToken(): no user");
            return;
        }
        user.getIdToken(true).addOnCompleteListener(task -> {
            if (task.isSuccessful() && task.getResult() != null) {
                callback.onToken(task.getResult().getToken());
            } else {
                CrashReporter.logField("GN_TokenFetcher", "fetchToken(): failed");
            }
        });
    }
}
