package com.google.firebase.database;

/** Stand-in: the obfuscated name of {@link DataSnapshot} (a = exists / getValue(Class), b = getValue, d = getRef). */
public abstract class b {
    b() {}

    public boolean a() {
        return ((DataSnapshot) this).exists();
    }

    public Object b() {
        return ((DataSnapshot) this).getValue();
    }

    public <T> T a(Class<T> valueType) {
        return ((DataSnapshot) this).getValue(valueType);
    }

    public DatabaseReference d() {
        return ((DataSnapshot) this).getRef();
    }
}
