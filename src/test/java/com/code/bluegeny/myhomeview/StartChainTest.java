/*
 * Drives the app's start for a new user under Robolectric, which records the intents an activity
 * starts without launching them, so each test builds the next screen itself from the intent the
 * last one started: splash, login, the sign-in hub, then the main screen. splash() runs the splash
 * until it starts a screen, granting permissions if it asks first. signIn() agrees to the terms
 * and makes the sign-in round trip, and firstStart() chains both through the intro. What carries
 * from one step to the next is AppPrefs, the current FirebaseAuth user and the server rule's db.
 * The await helpers move the main looper's clock until a condition holds and fail with "timed out"
 * otherwise.
 */
package com.code.bluegeny.myhomeview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.code.bluegeny.myhomeview.broadcast.OneMoreStepFragment;
import com.code.bluegeny.myhomeview.dialog.IntroDialog;
import com.code.bluegeny.myhomeview.dialog.TermsDialog;
import com.code.bluegeny.myhomeview.firebase.AppPrefs;
import com.code.bluegeny.myhomeview.firebase.DeviceUtils;
import com.code.bluegeny.myhomeview.google_login.google_login_Activity;
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import standin.Providers;
import standin.ServerRule;

/** The start of the app for a new user, one step a test: splash, terms and sign-in, intro, main screen, and a second start. */
@RunWith(RobolectricTestRunner.class)
public class StartChainTest {
    /**
     * JUnit applies this rule around each test; the update test writes the remote version into its
     * db through server().db().
     */
    @Rule public ServerRule server = new ServerRule();

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void freshPhone() throws Exception {
        // A fixed ANDROID_ID, so every step of a test, including the start after newProcess(),
        // reads the same value.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "phone-1");
        // Runs before each test; newProcess() runs it again to imitate a fresh process.
        Providers.install(app);
    }

    @Test
    public void splashPassesItsGatesWithThePermissionsGranted() throws Exception {
        assertEquals(google_login_Activity.class.getName(), splash().getComponent().getClassName());
    }

    @Test
    public void aNewerVersionWithATwoDigitPartAsksForTheUpdate() throws Exception {
        // The version has a two-digit part; the test passes only if the splash takes "1.10" as
        // newer and shows the alert with new_version_avail_msg.
        server.server().db().set("remote_config/app_version", "1.10");
        start(Splash_Activity.class, null);
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals(app.getString(R.string.new_version_avail_msg), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void termsAndSignInRun() throws Exception {
        // The intent the splash started becomes the login activity's launch intent, as it would on
        // a device.
        signIn(start(google_login_Activity.class, splash()));
        assertTrue(new AppPrefs(app).getBoolean("consent_terms", false));
        assertEquals(standin.StandIn.account(), FirebaseAuth.getInstance().getCurrentUser().getEmail());
    }

    @Test
    public void theIntroShows() throws Exception {
        signIn(start(google_login_Activity.class, splash()));
        await(() -> ShadowDialog.getLatestDialog() instanceof IntroDialog && ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void theMainScreenShowsThisPhone() throws Exception {
        MainActivity main = firstStart();
        // This phone is the account's only device: the list finds it registered and offers the next step.
        await(() -> main.getFragmentManager().findFragmentById(R.id.container) instanceof OneMoreStepFragment);
        assertEquals(DeviceUtils.getDeviceName(), text(main, R.id.textView_device_name));
        assertTrue(text(main, R.id.textView_oneMore_loginEmail).contains(standin.StandIn.account()));
    }

    @Test
    public void startedAgainTheSameAccountGoesStraightToTheMainScreen() throws Exception {
        firstStart().finish();
        newProcess();
        // Dialogs shown during the first start stay in the list; only those from this index on
        // belong to the second start.
        int dialogs = ShadowDialog.getShownDialogs().size();
        google_login_Activity login = start(google_login_Activity.class, splash());
        await(login, MainActivity.class);
        assertEquals(View.GONE, login.findViewById(R.id.loginbutton_googlesignin_layout).getVisibility());
        for (Dialog d : ShadowDialog.getShownDialogs().subList(dialogs, ShadowDialog.getShownDialogs().size())) {
            assertTrue(!(d instanceof TermsDialog) && !(d instanceof IntroDialog));
        }
    }

    /** What a new process of the app starts with: no FirebaseAuth object yet, Firebase's start-up provider run again. */
    private void newProcess() throws Exception {
        // Clearing the static "instance" field makes the next FirebaseAuth.getInstance() build a
        // new object; the lookup by name throws NoSuchFieldException if the library has no such
        // field.
        java.lang.reflect.Field auth = FirebaseAuth.class.getDeclaredField("instance");
        auth.setAccessible(true);
        auth.set(null, null);
        Providers.install(app);
    }

    /** Splash up to the intent of the screen it opens; at the permission prompt, everything is allowed. */
    private Intent splash() throws Exception {
        Splash_Activity splash = start(Splash_Activity.class, null);
        // Either outcome ends the wait: a started screen means every gate passed, a showing alert
        // means the permission explanation came first.
        await(() -> shadowOf(splash).peekNextStartedActivity() != null || (ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()));
        // With nothing started, the alert's positive button leads to the permission request; the
        // grant and the result call are done by hand because Robolectric delivers no result
        // itself.
        if (shadowOf(splash).peekNextStartedActivity() == null) {
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            ShadowActivity.PermissionsRequest prompt = shadowOf(splash).getLastRequestedPermission();
            shadowOf(app).grantPermissions(prompt.requestedPermissions);
            int[] granted = new int[prompt.requestedPermissions.length];
            Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
            splash.onRequestPermissionsResult(prompt.requestCode, prompt.requestedPermissions, granted);
        }
        // Unlike peekNextStartedActivity, this removes the intent from the queue it returns.
        return shadowOf(splash).getNextStartedActivity();
    }

    /** Agrees to the terms and signs in with Google through the sign-in screen. */
    private void signIn(google_login_Activity login) throws Exception {
        Dialog terms = ShadowDialog.getLatestDialog();
        assertTrue(terms instanceof TermsDialog);
        // Agreeing opens a confirming alert, and its positive button is what completes the
        // consent.
        terms.findViewById(R.id.button_agree).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        login.findViewById(R.id.Button_google_signin).performClick();
        // The click started the sign-in hub for a result; the hub is built from that request and
        // its result code and intent are handed back through receiveResult.
        ShadowActivity.IntentForResult request = shadowOf(login).getNextStartedActivityForResult();
        Activity hub = start(SignInHubActivity.class, request.intent);
        shadowOf(login).receiveResult(request.intent, shadowOf(hub).getResultCode(), shadowOf(hub).getResultIntent());
        // A stored user id is taken as the sign-in being finished.
        await(() -> new AppPrefs(login).getUserId() != null);
    }

    /** A new user's first start up to the main screen (the intro is closed for good). */
    private MainActivity firstStart() throws Exception {
        google_login_Activity login = start(google_login_Activity.class, splash());
        signIn(login);
        await(() -> ShadowDialog.getLatestDialog() instanceof IntroDialog);
        // Ticking "do not show" closes the intro for good, which the second-start test relies on
        // when it checks that no IntroDialog appears.
        ShadowDialog.getLatestDialog().findViewById(R.id.checkBox_intro_donotshow).performClick();
        return start(MainActivity.class, await(login, MainActivity.class));
    }

    private static <T extends Activity> T start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Waits for the activity to start the given screen and returns its intent. */
    private static Intent await(Activity from, Class<?> screen) throws Exception {
        Intent[] found = new Intent[1];
        await(() -> {
            // Drains every started intent and keeps the last one for the wanted screen; the others
            // are dropped.
            for (Intent i; (i = shadowOf(from).getNextStartedActivity()) != null; ) {
                if (i.getComponent() != null && i.getComponent().getClassName().equals(screen.getName())) found[0] = i;
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** Lets the app work (the clock moves on 100 ms a round) until the condition holds. */
    private static void await(BooleanSupplier condition) throws Exception {
        // At most 200 rounds, so 20 s of looper time; the 20 ms sleep gives work on other threads
        // real time to finish, about 4 s in all.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }
}
