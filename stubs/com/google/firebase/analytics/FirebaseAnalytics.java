// Stand-in for FirebaseAnalytics (com.google.firebase.analytics): the app obtains it and sets user
// properties, which are logged only.
package com.google.firebase.analytics;

import android.content.Context;

public class FirebaseAnalytics {
    private static final FirebaseAnalytics INSTANCE = new FirebaseAnalytics();

    public static FirebaseAnalytics getInstance(Context context) {
        return INSTANCE;
    }

    /** A user property of the analytics reports: logged only. */
    public void setUserProperty(String name, String value) {
        android.util.Log.d("FirebaseAnalytics", "user property " + name + "=" + value);
    }

    public void setUserId(String id) {
        android.util.Log.d("FirebaseAnalytics", "user id " + id);
    }
}
