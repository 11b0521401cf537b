package com.google.firebase.database;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.util.LinkedHashMap;
import java.util.Map;

import standin.Db;

/** Stand-in for Firebase's DatabaseReference: a path on the local stand-in server's database. */
public class DatabaseReference {
    private final FirebaseDatabase db;
    private final String path;

    DatabaseReference(FirebaseDatabase db, String path) {
        this.db = db;
        this.path = Db.norm(path);
    }

    String path() {
        return path;
    }

    public DatabaseReference child(String pathString) {
        return new DatabaseReference(db, path.isEmpty() ? pathString : path + "/" + pathString);
    }

    /** Stores the value (POJOs by their public fields); the Task completes when the server has it. */
    public Task<Void> setValue(Object value) {
        return db.repo().write("PUT", path, Mapper.toPlain(value));
    }

    /** Sets each child; keys may be deeper paths, null values remove. */
    public Task<Void> updateChildren(Map<String, Object> children) {
        Map<String, Object> plain = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : children.entrySet()) plain.put(e.getKey(), Mapper.toPlain(e.getValue()));
        return db.repo().write("POST", path, plain);
    }

    public Task<Void> removeValue() {
        return db.repo().write("DELETE", path, null);
    }

    public void removeValue(final CompletionListener listener) {
        removeValue().addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                if (listener == null) return;
                Exception e = task.getException();
                listener.onComplete(e == null ? null : new DatabaseError(DatabaseError.DISCONNECTED, e.getMessage()),
                        DatabaseReference.this);
            }
        });
    }

    /** Calls the listener with the current value, then after each change, on the main looper. */
    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        db.repo().listen(this, listener);
        return listener;
    }

    /** Calls the listener once with the current value, on the main looper. */
    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        db.repo().readOnce(this, listener);
    }

    public void removeEventListener(ValueEventListener listener) {
        db.repo().unlisten(path, listener);
    }

    public OnDisconnect onDisconnect() {
        return new OnDisconnect(db, path);
    }

    @Override
    public String toString() {
        return standin.StandIn.baseUrl() + "/db/" + path;
    }

    /** Stand-in for DatabaseReference.CompletionListener. */
    public interface CompletionListener {
        void onComplete(DatabaseError error, DatabaseReference ref);
    }
}
