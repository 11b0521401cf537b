package com.google.firebase.auth;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.StandIn;

/**
 * Stand-in for Firebase's FirebaseAuth (the sign-in service is a plain stand-in): signing in with
 * any credential signs in the account named by standin.account. Like Firebase, it keeps the
 * signed-in account on the device (a SharedPreferences file of the app, reached through FirebaseApp's
 * context), so a new process of the app finds it signed in; signOut clears it. Without an app (plain
 * JVM) it keeps the account in memory only.
 * Auth-state listeners are called on the main looper when added and after each change.
 */
public class FirebaseAuth {
    private static FirebaseAuth instance;

    private final List<AuthStateListener> listeners = new CopyOnWriteArrayList<>();
    private volatile FirebaseUser currentUser;

    private FirebaseAuth() {}

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) instance = new FirebaseAuth();
        return instance;
    }

    /** The signed-in user's uid, or null when nobody is signed in. */
    public String getUid() {
        FirebaseUser user = getCurrentUser();
        return user == null ? null : user.getUid();
    }

    public FirebaseUser getCurrentUser() {
        SharedPreferences store = store();
        if (store == null) return currentUser;
        String email = store.getString("email", null);
        if (email == null) return null;
        if (currentUser == null || !currentUser.getEmail().equals(email)) currentUser = new FirebaseUser(email);
        return currentUser;
    }

    /** Signs in standin.account; the Task's result is the user. */
    public Task<Object> signInWithCredential(AuthCredential credential) {
        currentUser = new FirebaseUser(StandIn.account());
        SharedPreferences store = store();
        if (store != null) store.edit().putString("email", currentUser.getEmail()).commit();
        notifyListeners();
        return Tasks.forResult((Object) currentUser);
    }

    public void signOut() {
        if (getCurrentUser() == null) return;
        currentUser = null;
        SharedPreferences store = store();
        if (store != null) store.edit().remove("email").commit();
        notifyListeners();
    }

    /** The app's file that keeps the signed-in account; null without an app. */
    private static SharedPreferences store() {
        FirebaseApp app = FirebaseApp.getInstance();
        if (app == null) return null;
        return app.getApplicationContext().getSharedPreferences("com.google.firebase.auth.api.Store", Context.MODE_PRIVATE);
    }

    public void addAuthStateListener(final AuthStateListener listener) {
        listeners.add(listener);
        post(() -> {
            if (listeners.contains(listener)) listener.onAuthStateChanged(this);
        });
    }

    public void removeAuthStateListener(AuthStateListener listener) {
        listeners.remove(listener);
    }

    private void notifyListeners() {
        for (final AuthStateListener l : listeners) {
            post(() -> {
                if (listeners.contains(l)) l.onAuthStateChanged(this);
            });
        }
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    /** Stand-in for FirebaseAuth.AuthStateListener. */
    public interface AuthStateListener {
        void onAuthStateChanged(FirebaseAuth auth);
    }
}
