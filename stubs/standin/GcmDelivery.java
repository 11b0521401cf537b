package standin;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

/**
 * Stand-in for the part of the Play services app that delivers GCM messages, not app code. Once
 * the app has got its token (InstanceID.getToken), a daemon thread of the process fetches the
 * token's messages from the push relay of the local stand-in server ({@link PushRelay}, long poll)
 * and, on the main thread, starts the app's service for {@link #ACTION_RECEIVE} (its
 * GcmListenerService subclass, found through the manifest) with one Intent per message: the
 * extra {@link #EXTRA_FROM} holds the sender id, the other extras the message's data as strings.
 * Whoever plays the host starts that service (the launcher does so for every started service;
 * a test can take the Intent with ShadowApplication.getNextStartedService and a ServiceController).
 * The token is kept in the app's storage: a new process of a device that was given one gets its
 * messages from its start ({@link #resume}, called by the host), as Play services deliver to a
 * registered app whatever its new process has done.
 */
public final class GcmDelivery {
    public static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    public static final String EXTRA_FROM = "from";
    private static final String TAG = "standin.GcmDelivery";
    private static final String PREFS = "standin.gcm";

    private static volatile Context app;
    private static volatile String token;
    private static Thread poller;

    private GcmDelivery() {}

    /** Delivers the token's messages to the app of this context from now on. */
    public static synchronized void start(Context context, String deviceToken) {
        app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        token = deviceToken;
        app.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("token", deviceToken).apply();
        if (poller == null) {
            poller = new Thread(GcmDelivery::poll, "standin-gcm");
            poller.setDaemon(true);
            poller.start();
        }
    }

    /** At the start of the app's process: the token given to this device before, if any, gets its messages again. */
    public static void resume(Context context) {
        String saved = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("token", null);
        if (saved != null) start(context, saved);
    }

    private static void poll() {
        while (true) {
            try {
                JSONArray messages = new JSONArray(Http.call("GET", "/push/" + Http.encode(token) + "?wait=20000", null, 30000));
                for (int i = 0; i < messages.length(); i++) deliver(app, messages.getJSONObject(i));
            } catch (IOException | RuntimeException | org.json.JSONException e) {
                try {
                    Thread.sleep(1000); // no server (yet): try again
                } catch (InterruptedException stop) {
                    return;
                }
            }
        }
    }

    private static void deliver(Context context, JSONObject message) {
        Intent intent = new Intent(ACTION_RECEIVE).setPackage(context.getPackageName());
        List<ResolveInfo> services = context.getPackageManager().queryIntentServices(intent, 0);
        if (services.isEmpty()) {
            Log.w(TAG, "no service for " + ACTION_RECEIVE + " in the manifest: message dropped");
            return;
        }
        intent.setComponent(new ComponentName(context.getPackageName(), services.get(0).serviceInfo.name));
        intent.putExtra(EXTRA_FROM, message.optString("from"));
        JSONObject data = message.optJSONObject("data");
        if (data != null) {
            for (Iterator<String> keys = data.keys(); keys.hasNext(); ) {
                String key = keys.next();
                intent.putExtra(key, String.valueOf(data.opt(key)));
            }
        }
        new Handler(Looper.getMainLooper()).post(() -> context.startService(intent));
    }
}
