package com.google.firebase.remoteconfig;

/** Stand-in: the obfuscated name of {@link FirebaseRemoteConfig} (a = getLong, b = getString, c = getBoolean). */
public abstract class a {
    a() {}

    public long a(String key) {
        return ((FirebaseRemoteConfig) this).getLong(key);
    }

    public String b(String key) {
        return ((FirebaseRemoteConfig) this).getString(key);
    }

    public boolean c(String key) {
        return ((FirebaseRemoteConfig) this).getBoolean(key);
    }
}
