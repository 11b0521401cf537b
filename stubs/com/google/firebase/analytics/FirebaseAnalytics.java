// Stand-in for FirebaseAnalytics (com.google.firebase.analytics): the app only obtains it.
package com.google.firebase.analytics;

import android.content.Context;

public class FirebaseAnalytics {
    private static final FirebaseAnalytics INSTANCE = new FirebaseAnalytics();

    public static FirebaseAnalytics getInstance(Context context) {
        return INSTANCE;
    }

    private String userId;

    /** Analytics only logs: the id is kept for the events that follow. */
    public void setUserId(String id) {
        userId = id;
    }
}
