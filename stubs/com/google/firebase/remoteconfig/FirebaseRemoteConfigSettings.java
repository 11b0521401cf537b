package com.google.firebase.remoteconfig;

/** Stand-in for Firebase's FirebaseRemoteConfigSettings: developer mode is off. */
public class FirebaseRemoteConfigSettings {
    FirebaseRemoteConfigSettings() {}

    public boolean isDeveloperModeEnabled() {
        return false;
    }
}
