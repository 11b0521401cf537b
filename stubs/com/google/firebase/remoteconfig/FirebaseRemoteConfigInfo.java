package com.google.firebase.remoteconfig;

/** Stand-in for Firebase's FirebaseRemoteConfigInfo. */
public class FirebaseRemoteConfigInfo {
    private final int lastFetchStatus;

    FirebaseRemoteConfigInfo(int lastFetchStatus) {
        this.lastFetchStatus = lastFetchStatus;
    }

    /**
     * Always returns new default settings here, unlike Firebase, which returns the settings the
     * app last set.
     */
    public FirebaseRemoteConfigSettings getConfigSettings() {
        return new FirebaseRemoteConfigSettings();
    }

    public int getLastFetchStatus() {
        return lastFetchStatus;
    }
}
