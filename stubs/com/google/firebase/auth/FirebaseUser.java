package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Stand-in for Firebase's FirebaseUser: the account named by standin.account; its uid is derived
 * from the account, so every process signed in with it gets the same uid.
 */
public class FirebaseUser extends a {
    private final String email;

    FirebaseUser(String email) {
        this.email = email;
    }

    public String getUid() {
        String hex = UUID.nameUUIDFromBytes(("standin-user:" + email).getBytes(StandardCharsets.UTF_8)).toString();
        return hex.replace("-", "").substring(0, 28);
    }

    public String getEmail() {
        return email;
    }

    /** The part of the account before '@'. */
    public String getDisplayName() {
        int at = email.indexOf('@');
        return at > 0 ? email.substring(0, at) : email;
    }

    /** The user's ID token ({@link standin.StandIn#idToken}), which the stand-in web endpoints check. */
    public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        return Tasks.forResult(new GetTokenResult(standin.StandIn.idToken(getUid())));
    }

    /** Deletes the account here: signs it out. */
    public Task<Void> delete() {
        FirebaseAuth.getInstance().signOut();
        return Tasks.forResult(null);
    }
}
