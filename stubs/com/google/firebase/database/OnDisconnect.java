package com.google.firebase.database;

import com.google.android.gms.tasks.Task;

/**
 * Stand-in for Firebase's OnDisconnect: the stand-in server applies the write when this process
 * stops polling it. a(Object) = setValue, a() = cancel (the obfuscated names).
 */
public class OnDisconnect {
    private final FirebaseDatabase db;
    private final String path;

    OnDisconnect(FirebaseDatabase db, String path) {
        this.db = db;
        this.path = path;
    }

    public Task<Void> setValue(Object value) {
        return db.repo().onDisconnect(path, Mapper.toPlain(value), false);
    }

    public Task<Void> cancel() {
        return db.repo().onDisconnect(path, null, true);
    }

    public Task<Void> a(Object value) {
        return setValue(value);
    }

    public Task<Void> a() {
        return cancel();
    }
}
