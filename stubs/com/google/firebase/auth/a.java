package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;

/** Stand-in: the obfuscated name of {@link FirebaseUser} (a = getUid, h = getEmail, f = getDisplayName, i = delete). */
public abstract class a {
    a() {}

    public String a() {
        return ((FirebaseUser) this).getUid();
    }

    public String h() {
        return ((FirebaseUser) this).getEmail();
    }

    public String f() {
        return ((FirebaseUser) this).getDisplayName();
    }

    public Task<Void> i() {
        return ((FirebaseUser) this).delete();
    }
}
