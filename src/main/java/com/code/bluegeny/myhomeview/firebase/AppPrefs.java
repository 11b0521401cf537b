package com.code.bluegeny.myhomeview.firebase;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.code.bluegeny.myhomeview.R;

/**
 * The app's own values (signed-in user, device name, flags, copies of the remote settings) in the
 * default SharedPreferences, the store the settings screens and the GCM registration also use.
 * The numbered getters and setters are plain overloads kept under the names their callers use.
 */
public class AppPrefs {

    private final Context context;
    private final SharedPreferences prefs;

    public AppPrefs(Context context) {
        this.context = context;
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Gives a value to the texts read without a default and parsed as a number (the viewer's
     * "volume" and the id of the last notice shown, read through getString) unless they have one.
     * Booleans read without a default are false until set.
     */
    public void initDefaults() {
        if (!prefs.contains("volume")) putString("volume", "0");
        String noticeId = context.getString(R.string.SharedPref_saved_notice_id);
        if (!prefs.contains(noticeId)) putString(noticeId, "0");
    }

    /** Firebase uid of the signed-in user, saved at sign-in; null when nobody signed in. */
    public String getUserId() {
        return prefs.getString("user_id", null);
    }

    /**
     * The signed-in user's uid, for code that only runs with a user signed in. Without one the app
     * cannot go on, so the process ends, as the app's crash restart does.
     */
    public String getUserIdOrExit() {
        String userId = getUserId();
        if (userId == null) {
            CrashReporter.logField("GN_AppPrefs", "getUserIdOrExit(): no user id, exit");
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(0);
        }
        return userId;
    }

    public String getUserEmail() {
        return prefs.getString("user_email", null);
    }

    public String getUserName() {
        return prefs.getString("user_name", null);
    }

    /** This device's push registration token, saved by the GCM registration. */
    public String getRegistrationId() {
        return prefs.getString(context.getString(R.string.GCM_Register_ID), null);
    }

    public String getString(String key) {
        return getString(key, null);
    }

    public String getString(String key, String defValue) {
        return prefs.getString(key, defValue);
    }

    public boolean getBoolean(String key) {
        return getBoolean(key, false);
    }

    public boolean getBoolean(String key, boolean defValue) {
        return prefs.getBoolean(key, defValue);
    }

    public int getInt(String key, int defValue) {
        return prefs.getInt(key, defValue);
    }

    public long getLong(String key, long defValue) {
        return prefs.getLong(key, defValue);
    }

    public void putString(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    public void putBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    public void putInt(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }

    public void putLong(String key, long value) {
        prefs.edit().putLong(key, value).apply();
    }

    public void removePref(String key) {
        prefs.edit().remove(key).apply();
    }

    // Names the newer version's UserPrefs/AccountStore are called by.
    public String getAccount() { return getUserId(); }
    public String getAccountId() { return getUserId(); }
    // Delegates under the names the newer version's screens call (UserPrefs).
    public String getUid(String tag) { return getUserId(); }
    public String getEmail() { return getUserEmail(); }
    /* ---- names the strays call (UserPrefs, AccountStore), onto the members above ---- */

    public String getCurrentUid() {
        return getUserId();
    }



    /** The name shown in the drawer: the one saved under user_nickname, else the account's name. */
    public String getUserNickname() {
        return getString("user_nickname", getUserName());
    }

    /**
     * The Google accounts used on this device, each with the time it was last seen (kept as
     * JSON under account_map).
     */
    public java.util.HashMap<String, Long> getAccountMap() {
        java.util.HashMap<String, Long> map = new java.util.HashMap<>();
        try {
            org.json.JSONObject json = new org.json.JSONObject(getString("account_map", "{}"));
            java.util.Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                map.put(key, json.getLong(key));
            }
        } catch (org.json.JSONException e) {
            CrashReporter.recordException(e);
        }
        return map;
    }

    /** Adds the account to the map; true when it was not in it yet (the map is then worth uploading). */
    public boolean shouldUploadAccount(String userId, String email) {
        if (userId == null || email == null) return false;
        java.util.HashMap<String, Long> map = getAccountMap();
        boolean isNew = !map.containsKey(email.replace('.', ','));
        map.put(email.replace('.', ','), System.currentTimeMillis());
        putString("account_map", new org.json.JSONObject(map).toString());
        return isNew;
    }
    // Names the strays call (UserPrefs, AccountStore): delegates onto the members above.
    /** The signed-in user's key in the database (users/{key}); the tag names the caller. */
    public String getUserKey(String tag) { return getUserId(); }
    public String getUserKey() { return getUserId(); }
    /** The last permission that a standby screen found missing (permission.PermissionChecker writes it). */
    public String getLastError() { return getString("permission_last_error", null); }
    public String getUserId(String tag) { return getUserId(); }
    public String getUid(String tag, String where) { return getUserId(); }
}
