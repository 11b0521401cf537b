package com.google.firebase;

import android.content.Context;

/**
 * Stand-in for Firebase's FirebaseApp: only what the stand-ins need, the application context that
 * FirebaseInitProvider hands over when the app's process starts.
 */
public class FirebaseApp {
    private static FirebaseApp instance;

    private final Context context;

    private FirebaseApp(Context context) {
        this.context = context;
    }

    /** Called by FirebaseInitProvider at process start; null when no Android app runs (plain JVM). */
    public static synchronized FirebaseApp initializeApp(Context context) {
        instance = new FirebaseApp(context.getApplicationContext());
        return instance;
    }

    public static synchronized FirebaseApp getInstance() {
        return instance;
    }

    public Context getApplicationContext() {
        return context;
    }
}
