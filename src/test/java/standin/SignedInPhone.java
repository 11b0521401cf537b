package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.provider.Settings;

import com.code.bluegeny.myhomeview.MainActivity;
import com.code.bluegeny.myhomeview.firebase.AppPrefs;
import com.code.bluegeny.myhomeview.firebase.RemoteConfigManager;
import com.code.bluegeny.myhomeview.firebase.database.UserDatabase;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

/**
 * Test helper: this phone ("phone-1") signed in and registered with the account as
 * Splash_Activity and google_login_Activity leave it (user record, this device, the ids in AppPrefs), the account's
 * other phones written beside it, and the main screen started. Needs a {@link ServerRule}.
 */
public final class SignedInPhone {
    public final Application app = RuntimeEnvironment.getApplication();
    public final String uid;
    private final StandInServer server;
    private final List<ActivityController<MainActivity>> started = new ArrayList<>();

    public SignedInPhone(ServerRule rule) throws Exception {
        server = rule.server();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "phone-1");
        Providers.install(app);
        FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential("id", null));
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        uid = user.getUid();
        AtomicBoolean written = new AtomicBoolean();
        new UserDatabase().createUserProfile(app, user, task -> written.set(true));
        await(written::get);
        new AppPrefs(app).initDefaults();   // as Splash_Activity does
        new RemoteConfigManager().applyDefaults();
        new AppPrefs(app).putString("user_id", uid);
        new AppPrefs(app).putString("user_email", user.getEmail());
    }

    /** Another phone of the account, as its own sign-in registers it (token standin-gcm-<id>). */
    public void addPhone(String deviceId, String name) {
        Map<String, Object> device = new HashMap<>();
        device.put("MACaddress", deviceId);
        device.put("DeviceName", name);
        device.put("GCM_RegID", "standin-gcm-" + deviceId);
        device.put("AppCode", "15");
        device.put("AppVersion", "1.5");
        device.put("Battery_level", "50");
        device.put("Last_connectDate", "N/A");
        server.db().set(devicePath(deviceId), device);
    }

    public String devicePath(String deviceId) {
        return "users/" + uid + "/devices/" + deviceId;
    }

    public Object db(String path) {
        return server.db().get(path);
    }

    /** The main screen, started as google_login_Activity starts it. */
    public MainActivity main() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        started.add(c);
        return c.get();
    }

    /** Lets the app work (the clock moves on 100 ms a round) until the condition holds (fails after 20 s, time for a loaded machine). */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
    }

    /** Lets the app work for a while (its answers from the server come in). */
    public static void work(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 100) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /**
     * Signs out for the next test (FirebaseAuth keeps its user in the app's storage), after closing
     * the main screens started, as the end of the phone's process would: answers still on their way
     * from this test's server then find no screen to act on (a failed read signs out).
     */
    public void signOut() {
        for (ActivityController<MainActivity> c : started) {
            if (!c.get().isDestroyed()) c.pause().stop().destroy();
        }
        FirebaseAuth.getInstance().signOut();
    }
}
