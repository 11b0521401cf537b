package com.google.firebase.remoteconfig;

import android.app.ActivityThread;
import android.content.Context;
import android.content.res.XmlResourceParser;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.FirebaseApp;

import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;
import java.util.Map;

import standin.Http;
import standin.Json;

/**
 * Stand-in for Firebase's FirebaseRemoteConfig. Defaults come from the XML resource given to
 * setDefaults ({@code <defaultsMap><entry><key>k</key><value>v</value></entry>...}); fetch reads
 * the node {@code remote_config} of the local stand-in server's database (key: value), and
 * activateFetched makes those values win over the defaults. Missing keys read as "", 0 and false.
 * Like the real client, the defaults last set and the activated values are kept on the device (a
 * SharedPreferences file of the app, reached through FirebaseApp as FirebaseAuth does), so a new
 * start of the phone has them before it sets defaults or fetches, or without doing so.
 */
public class FirebaseRemoteConfig {
    public static final int LAST_FETCH_STATUS_SUCCESS = -1;
    public static final int LAST_FETCH_STATUS_NO_FETCH_YET = 0;
    public static final int LAST_FETCH_STATUS_FAILURE = 1;

    private static FirebaseRemoteConfig instance;

    private final Map<String, String> defaults = new HashMap<>();
    private final Map<String, String> active = new HashMap<>();
    private final Map<String, String> fetched = new HashMap<>();
    private volatile int lastFetchStatus = LAST_FETCH_STATUS_NO_FETCH_YET;
    private Context loadedFrom; // the app whose kept values are active (a new app: a new phone process)

    private FirebaseRemoteConfig() {}

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) instance = new FirebaseRemoteConfig();
        return instance;
    }

    public synchronized void setDefaults(int resourceId) {
        load();
        defaults.clear();
        try (XmlResourceParser p = ActivityThread.currentApplication().getResources().getXml(resourceId)) {
            String tag = null, key = null, value = null;
            for (int e = p.getEventType(); e != XmlPullParser.END_DOCUMENT; e = p.next()) {
                if (e == XmlPullParser.START_TAG) {
                    tag = p.getName();
                    if (tag.equals("entry")) key = value = null;
                } else if (e == XmlPullParser.TEXT) {
                    if ("key".equals(tag)) key = p.getText().trim();
                    else if ("value".equals(tag)) value = p.getText();
                } else if (e == XmlPullParser.END_TAG) {
                    if (p.getName().equals("entry") && key != null) defaults.put(key, value == null ? "" : value);
                    tag = null;
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("remote config defaults: " + e, e);
        }
        keep("defaults", defaults);
    }

    /** Reads the server's values; the Task fails when the server cannot be reached. */
    public Task<Void> fetch(long cacheExpirationSeconds) {
        final TaskCompletionSource<Void> result = new TaskCompletionSource<>();
        Thread t = new Thread(() -> {
            try {
                Object v = Json.parse(Http.call("GET", "/db/remote_config", null, 10000));
                synchronized (this) {
                    fetched.clear();
                    if (v instanceof Map) {
                        for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                            Object x = e.getValue();
                            fetched.put(String.valueOf(e.getKey()), x instanceof String ? (String) x : Json.write(x));
                        }
                    }
                }
                lastFetchStatus = LAST_FETCH_STATUS_SUCCESS;
                result.setResult(null);
            } catch (Exception e) {
                lastFetchStatus = LAST_FETCH_STATUS_FAILURE;
                result.setException(e);
            }
        }, "firebase-remote-config");
        t.setDaemon(true);
        t.start();
        return result.getTask();
    }

    public synchronized boolean activateFetched() {
        load();
        if (fetched.isEmpty()) return false;
        active.clear();
        active.putAll(fetched);
        keep("active", active);
        return true;
    }

    private void keep(String name, Map<String, String> values) {
        if (loadedFrom != null) {
            loadedFrom.getSharedPreferences(STORE, Context.MODE_PRIVATE).edit()
                    .putString(name, Json.write(new HashMap<String, Object>(values))).commit();
        }
    }

    private static final String STORE = "com.google.firebase.remoteconfig.activated";

    /** Takes the values kept on the device when the app (the phone's process) is a new one. */
    private void load() {
        FirebaseApp app = FirebaseApp.getInstance();
        Context context = app == null ? null : app.getApplicationContext();
        if (context == loadedFrom) return;
        loadedFrom = context;
        read(context, "active", active);
        read(context, "defaults", defaults);
    }

    private static void read(Context context, String name, Map<String, String> into) {
        into.clear();
        String kept = context == null ? null : context.getSharedPreferences(STORE, Context.MODE_PRIVATE).getString(name, null);
        Object values = kept == null ? null : Json.parse(kept);
        if (values instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) values).entrySet()) into.put(String.valueOf(e.getKey()), String.valueOf(e.getValue()));
        }
    }

    public synchronized String getString(String key) {
        load();
        String v = active.get(key);
        if (v == null) v = defaults.get(key);
        return v == null ? "" : v;
    }

    public long getLong(String key) {
        String v = getString(key).trim();
        try {
            return Long.parseLong(v);
        } catch (NumberFormatException e) {
            try {
                return (long) Double.parseDouble(v);
            } catch (NumberFormatException e2) {
                return 0L;
            }
        }
    }

    public boolean getBoolean(String key) {
        return getString(key).trim().toLowerCase(java.util.Locale.ROOT).matches("1|true|t|yes|y|on");
    }

    public FirebaseRemoteConfigInfo getInfo() {
        return new FirebaseRemoteConfigInfo(lastFetchStatus);
    }
}
