package com.google.firebase.database;

/** Stand-in: the obfuscated name of {@link DatabaseError} (b = getMessage, c = toException). */
public abstract class c {
    c() {}

    public String b() {
        return ((DatabaseError) this).getMessage();
    }

    public DatabaseException c() {
        return ((DatabaseError) this).toException();
    }
}
