/*
 * Logs analytics events to Fabric Answers. Every event method checks Fabric.isInitialized first,
 * so events sent before initTracker has started Fabric through CrashReporter.init, or while it
 * stays off, are silently dropped. Many static methods only forward to logCustom or
 * logCustomString under other names, so changing those two changes them all. Firebase Analytics is
 * touched only by the constructor, which keeps its instance in a public field, and by
 * initFirebaseTracker, which sets its user id.
 */
package com.code.bluegeny.myhomeview.firebase;

import android.content.Context;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.crashlytics.android.answers.InviteEvent;
import com.crashlytics.android.answers.LoginEvent;
import com.crashlytics.android.answers.RatingEvent;
import com.crashlytics.android.answers.SignUpEvent;
import com.google.firebase.analytics.FirebaseAnalytics;

import io.fabric.sdk.android.Fabric;

/**
 * Class handles logging answers custom events on Fabric and Firebase platforms
 */
public class AnalyticsLogger {

    public FirebaseAnalytics analytics;
    private Context context;

    public AnalyticsLogger(Context context) {
        this.context = context;
        analytics = FirebaseAnalytics.getInstance(this.context);
    }

    /**
     * The text goes to the event's method field; logSignUp and logLogin below do the same and also
     * record success or failure.
     */
    public void logInvite(String contentView) {
        if (Fabric.isInitialized())
            Answers.getInstance().logInvite(new InviteEvent()
                    .putMethod(contentView));
    }

    public void logSignUp(String contentView, boolean result) {
        if (Fabric.isInitialized())
            Answers.getInstance().logSignUp(new SignUpEvent()
                    .putMethod(contentView)
                    .putSuccess(result));
    }

    public void logLogin(String contentView, boolean result) {
        if (Fabric.isInitialized())
            Answers.getInstance().logLogin(new LoginEvent()
                    .putMethod(contentView)
                    .putSuccess(result));
    }

    /**
     * Here the text is stored as the content type rather than a method.
     */
    public void logRating(String contentView) {
        if (Fabric.isInitialized())
            Answers.getInstance().logRating(new RatingEvent()
                    .putContentType(contentView));
    }

    public static void logCustom(String contentView) {
        if (Fabric.isInitialized())
            Answers.getInstance().logCustom(new CustomEvent(contentView));
    }

    public static void logCustomInt(String contentView, String key, int value) {
        if (Fabric.isInitialized())
            Answers.getInstance().logCustom(new CustomEvent(contentView).
                    putCustomAttribute(key, value));
    }

    public static void logCustomLong(String contentView, String key, long value) {
        if (Fabric.isInitialized())
            Answers.getInstance().logCustom(new CustomEvent(contentView).
                    putCustomAttribute(key, value));
    }

    public static void logCustomString(String contentView, String key, String value) {
        if (Fabric.isInitialized())
            Answers.getInstance().logCustom(new CustomEvent(contentView).
                    putCustomAttribute(key, value));
    }

    public static void logCustomTwoAttributes(String contentView, String key1, String value1, String key2, long value2) {
        if (Fabric.isInitialized())
            Answers.getInstance().logCustom(new CustomEvent(contentView).
                    putCustomAttribute(key1, value1).
                    putCustomAttribute(key2, value2));
    }

    /**
     * Pairs attributes[i] with values[i] for each index of values and sends a null value as N/A,
     * so attributes {a, b} with values {x, null} give a=x and b=N/A. attributes must be at least
     * as long as values, and extra attributes are ignored.
     */
    public static void logCustomAttributes(String eventName, String[] attributes, String[] values) {
        if (Fabric.isInitialized()) {
            CustomEvent event = new CustomEvent(eventName);
            for (int i = 0; i < values.length; i++) {
                String value = values[i];
                if (value != null) {
                    event.putCustomAttribute(attributes[i], value);
                }
                else {
                    event.putCustomAttribute(attributes[i], "N/A");
                }
            }
            Answers.getInstance().logCustom(event);
        }
    }

    // Names the newer version's Analytics helper is called by.
    public static void logEvent(String event) { logCustom(event); }
    // Delegates under the names the newer version's screens call (Analytics).
    public static void logPurchase(double price, String currency) { logCustomString("INAPP_PURCHASE_REVENUE", "PRICE_" + currency, String.valueOf(price)); }
    /**
     * These three each send one custom event carrying a single attribute read from AppPrefs or
     * DeviceUtils.
     */
    public static void initUserProperties(Context context) { logCustomString("USER_PROPERTIES", "USER_ID", String.valueOf(new AppPrefs(context).getUserId())); }
    public static void initDeviceProperties(Context context) { logCustomString("DEVICE_PROPERTIES", "DEVICE_NAME", DeviceUtils.getDeviceName()); }
    public static void initAppProperties(Context context) { logCustomString("APP_PROPERTIES", "VERSION_NAME", DeviceUtils.getAppVersionName(context)); }
    /* ---- names the strays call (Analytics), onto the members above ---- */


    public static void logNavigation(String item) {
        // Navigation items are logged as plain custom events named after the item, with no
        // attributes.
        logCustom(item);
    }

    public static void logSimpleEvent(String event) {
        logCustom(event);
    }

    /** Starts the reporting that the log methods write to (Fabric's Answers). */
    public static void initTracker(Context context) {
        CrashReporter.init(context);
    }

    /** The signed-in user on the reports. */
    public static void initLocalTracker(Context context) {
        // Copies id, email and name from AppPrefs to Crashlytics, which CrashReporter.setUser
        // skips unless Fabric is already running, so initTracker must come first for this to take
        // effect.
        AppPrefs prefs = new AppPrefs(context);
        CrashReporter.setUser(prefs.getUserId(), prefs.getUserEmail(), prefs.getUserName());
    }

    public static void initFirebaseTracker(Context context) {
        // Unlike the Answers methods this has no Fabric check, so the Firebase user id is set
        // whenever it is called.
        FirebaseAnalytics.getInstance(context).setUserId(new AppPrefs(context).getUserId());
    }
    // Name the strays call (util/common Analytics): event with one string attribute.
    public static void logEvent(String eventName, String key, String value) { logCustomString(eventName, key, value); }
}
