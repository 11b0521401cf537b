package com.google.firebase.database;

/**
 * Stand-in for Firebase's FirebaseDatabase: the Realtime Database on the local stand-in server
 * (standin.StandInServer) at standin.StandIn.baseUrl(). One instance per process.
 */
public class FirebaseDatabase {
    private static FirebaseDatabase instance;

    private final Repo repo = new Repo();

    private FirebaseDatabase() {}

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) instance = new FirebaseDatabase();
        return instance;
    }

    Repo repo() {
        return repo;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, "");
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, path);
    }

    /** The stand-in is always online. */
    public void goOnline() {
    }

    /** The stand-in stays online: the connection to the local stand-in server is per request. */
    public void goOffline() {
    }
}
