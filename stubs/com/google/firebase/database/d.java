package com.google.firebase.database;

import com.google.android.gms.tasks.Task;

import java.util.Map;

/**
 * Stand-in: the obfuscated name of {@link DatabaseReference}. a(String) = child, a(Object) =
 * setValue, a(Map) = updateChildren, a() = removeValue, a(listener) = addValueEventListener,
 * b(listener) = addListenerForSingleValueEvent, c(listener) = removeEventListener, b() =
 * onDisconnect.
 */
public abstract class d {
    d() {}

    private DatabaseReference self() {
        return (DatabaseReference) this;
    }

    public DatabaseReference a(String path) {
        return self().child(path);
    }

    public Task<Void> a(Object value) {
        return self().setValue(value);
    }

    public Task<Void> a(Map<String, Object> children) {
        return self().updateChildren(children);
    }

    public Task<Void> a() {
        return self().removeValue();
    }

    public ValueEventListener a(ValueEventListener listener) {
        return self().addValueEventListener(listener);
    }

    public void b(ValueEventListener listener) {
        self().addListenerForSingleValueEvent(listener);
    }

    public void c(ValueEventListener listener) {
        self().removeEventListener(listener);
    }

    public OnDisconnect b() {
        return self().onDisconnect();
    }
}
