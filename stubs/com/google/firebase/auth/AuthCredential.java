package com.google.firebase.auth;

/** Stand-in for Firebase's AuthCredential (a Google sign-in's tokens). */
public class AuthCredential {
    private final String idToken;

    AuthCredential(String idToken) {
        this.idToken = idToken;
    }

    public String getProvider() {
        return "google.com";
    }

    String idToken() {
        return idToken;
    }
}
