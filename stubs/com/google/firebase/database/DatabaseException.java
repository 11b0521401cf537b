package com.google.firebase.database;

/** Stand-in for Firebase's DatabaseException: a failed conversion or request of the database stand-in. */
public class DatabaseException extends RuntimeException {
    public DatabaseException(String message) {
        super(message);
    }
}
