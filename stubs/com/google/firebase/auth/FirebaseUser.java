package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Stand-in for Firebase's FirebaseUser: the account named by standin.account; its uid is derived
 * from the account, so every process signed in with it gets the same uid. Its ID token names the
 * uid.
 */
public class FirebaseUser {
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

    /** The ID token here is "standin-token:" + the uid (no signature; the stand-in server can read the uid from it). */
    public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        return Tasks.forResult(new GetTokenResult("standin-token:" + getUid()));
    }

    /** Deletes the account here: signs it out. */
    public Task<Void> delete() {
        FirebaseAuth.getInstance().signOut();
        return Tasks.forResult(null);
    }
}
