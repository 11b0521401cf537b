package com.google.firebase.database;

/** Stand-in: the obfuscated name of {@link FirebaseDatabase} (a() = getInstance, b = getReference, a(path) = getReference(path), c = goOnline). */
public abstract class f {
    f() {}

    public static FirebaseDatabase a() {
        return FirebaseDatabase.getInstance();
    }

    public DatabaseReference b() {
        return ((FirebaseDatabase) this).getReference();
    }

    public DatabaseReference a(String path) {
        return ((FirebaseDatabase) this).getReference(path);
    }

    public void c() {
        ((FirebaseDatabase) this).goOnline();
    }
}
