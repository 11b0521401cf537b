package com.code.bluegeny.myhomeview;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

/**
 * Plays the host's part for one phone: starts the local stand-in server if none answers, starts
 * the app from its launcher activity under Robolectric, prints each screen and takes typed
 * commands on stdin (see {@link #help}). Settings: -Dstandin.port, -Dstandin.account,
 * -Dstandin.deviceId (the phone's ANDROID_ID). Not a test: it has no *Test name.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@org.robolectric.annotation.Config(shadows = {standin.YuvImageShadow.class, Launcher.ServiceCalls.class})
public class Launcher {

    static final String help = "commands: tap <id> [n-th] | tap <text of a row or button> | text <id> <words> | hold <id> [seconds] | menu <id> | back"
            + " | wait <seconds> | broadcast <action|boot|upgrade|shutdown> [data-uri] | network off|on | screen | shot <file.png> | quit"
            + "   (at a permission prompt: tap allow | tap deny)";

    public static void main(String[] args) throws Exception {
        // Robolectric prints a line on stderr for each broadcast the app sends: keep the screens readable.
        System.setErr(new java.io.PrintStream(new java.io.FileOutputStream(java.io.FileDescriptor.err), true) {
            @Override
            public java.io.PrintStream format(String format, Object... args) {
                return format.startsWith("Intent = %s; Matching wrappers") ? this : super.format(format, args);
            }
        });
        startServerIfNoneAnswers();
        // The app ends its process itself (System.exit after its crash restart alarm): the alarms it leaves
        // are kept for the next process, which phone.sh starts, as Android starts the app again by its alarm.
        // (The phone runs in Robolectric's class loader: it leaves its hook in the system properties.)
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            Object ended = System.getProperties().get(PROCESS_ENDED);
            if (ended instanceof Runnable) ((Runnable) ended).run();
        }));
        org.junit.runner.Result r = new JUnitCore().run(Request.method(Launcher.class, "run"));
        for (Failure f : r.getFailures()) System.err.println(f.getTrace());
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final List<ServiceController<? extends Service>> services = new ArrayList<>();
    private Application app;
    private ShadowActivity.PermissionsRequest prompt;
    private Object lastPrompt;
    private int toasts;
    private final java.util.Set<android.app.Notification> notified = new java.util.HashSet<>();
    /** The runtime permissions the system has granted this phone's app: kept beside its storage. */
    private File granted;
    /** Milliseconds that "wait" has moved the clock on; the wall clock of alarms counts them too. */
    private long waited;
    /** The system property that holds what the shutdown hook runs while the phone's session lasts. */
    private static final String PROCESS_ENDED = "launcher.processEnded";
    /** Where the alarms of an ended process wait for the next one (target/phones/<device id>.alarms). */
    private File alarmsFile;
    /**
     * For each wall-clock alarm, the real clock less "waited" when it was set: the app sets them by the
     * real clock, but only "wait" moves the phone's, so an alarm falls due by "waited" alone.
     */
    private final java.util.Map<ShadowAlarmManager.ScheduledAlarm, Long> setAt = new java.util.IdentityHashMap<>();
    /** The Snackbars the app has shown, each printed once. */
    private final java.util.Set<View> snackbars = java.util.Collections.newSetFromMap(new java.util.WeakHashMap<>());

    @Test
    public void run() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The phone's language (standin.locale, e.g. ko), as the system settings would set it.
        if (System.getProperty("standin.locale") != null) RuntimeEnvironment.setQualifiers(System.getProperty("standin.locale"));
        String deviceId = System.getProperty("standin.deviceId", "phone-1");
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, deviceId);
        File storage = new File("target/phones/" + deviceId);
        storage.mkdirs();
        // The phone's log (logcat) goes to target/phones/<device id>.log.
        org.robolectric.shadows.ShadowLog.stream = new java.io.PrintStream(new FileOutputStream(storage.getPath() + ".log", true), true);
        // The app's data folder is the phone's storage itself, linked from Robolectric's temporary folder: the
        // app's files outlive its process, as on a phone (Robolectric deletes the link at exit, not what it points to).
        Files.delete(app.getDataDir().toPath());
        Files.createSymbolicLink(app.getDataDir().toPath(), storage.getAbsoluteFile().toPath());
        // Shared storage holds the public folders (Pictures ...), as on a phone: the app's FileProvider shares from there.
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageDirectory(
                android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_PICTURES).getParentFile().toPath());
        granted = new File("target/phones/" + deviceId + ".granted");
        if (granted.exists()) shadowOf(app).grantPermissions(Files.readAllLines(granted.toPath()).toArray(new String[0]));
        standin.Providers.install(app);
        standin.GcmDelivery.resume(app);   // Play services deliver to a device that has registered
        standin.VideoCodec.install();
        manifestReceiverData();
        network(true);   // a phone at home starts on its Wi-Fi
        alarmsFile = new File("target/phones/" + deviceId + ".alarms");
        if (alarmsFile.exists()) {
            restoreAlarms();
        } else {
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            start(launch);
        }
        System.getProperties().put(PROCESS_ENDED, (Runnable) this::processEnded);
        follow();
        printScreen();
        System.out.println(help);
        for (String line; (line = readLine()) != null; ) {
            String[] w = line.trim().split("\\s+", 3);
            if (w[0].isEmpty()) continue;
            System.out.println("> " + line.trim());
            try {
                if (w[0].equals("quit")) break;
                if (!command(w)) System.out.println(help);
            } catch (RuntimeException e) {
                System.out.println("! " + e);
                crashed(e);
            }
            follow();
            if (!w[0].equals("shot")) printScreen();
        }
        System.getProperties().remove(PROCESS_ENDED);
        for (int i = stack.size() - 1; i >= 0; i--) stack.get(i).pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A line of stdin, read a byte at a time: what follows it stays in the pipe for the phone's next
     * process, when the app ends this one.
     */
    private static String readLine() throws IOException {
        java.io.ByteArrayOutputStream line = new java.io.ByteArrayOutputStream();
        for (int b; (b = STDIN.read()) != '\n'; line.write(b)) {
            if (b < 0) return line.size() > 0 ? line.toString() : null;
        }
        return line.toString();
    }

    private static final java.io.InputStream STDIN = new java.io.FileInputStream(java.io.FileDescriptor.in);

    /** An exception the app's code threw on the main thread goes to the app's uncaught-exception handler, as on a device. */
    private static void crashed(RuntimeException e) {
        for (StackTraceElement f : e.getStackTrace()) {
            if (f.getClassName().startsWith("com.code.bluegeny.myhomeview.") && !f.getClassName().startsWith(Launcher.class.getName())) {
                Thread.UncaughtExceptionHandler h = Thread.getDefaultUncaughtExceptionHandler();
                if (h != null) h.uncaughtException(Thread.currentThread(), e);
                return;
            }
        }
    }

    /** The app ended the process (not "quit"): its alarms are kept for the next process. */
    private void processEnded() {
        try {
            List<String> lines = new ArrayList<>();
            for (ShadowAlarmManager.ScheduledAlarm a : scheduledAlarms()) {
                android.app.PendingIntent op = a.operation;
                if (op == null) continue;
                org.robolectric.shadows.ShadowPendingIntent p = shadowOf(op);
                String kind = p.isActivityIntent() ? "activity" : p.isServiceIntent() ? "service" : "broadcast";
                lines.add(Math.max(0, dueIn(a)) + " " + kind + " " + p.getRequestCode() + " " + p.getSavedIntent().toUri(Intent.URI_INTENT_SCHEME));
            }
            if (!lines.isEmpty()) Files.write(alarmsFile.toPath(), lines);
            System.out.println("== the app ended its process" + (lines.isEmpty() ? "" : "; its alarm starts it again"));
        } catch (Exception e) {
            System.out.println("! " + e);
        }
    }

    /** This process was started by the alarms the last one left: they are set again, and fire in "wait". */
    private void restoreAlarms() throws Exception {
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        for (String line : Files.readAllLines(alarmsFile.toPath())) {
            String[] f = line.split(" ", 4);
            Intent i = Intent.parseUri(f[3], Intent.URI_INTENT_SCHEME);
            int code = Integer.parseInt(f[2]);
            int flags = android.app.PendingIntent.FLAG_IMMUTABLE;
            android.app.PendingIntent op = f[1].equals("activity") ? android.app.PendingIntent.getActivity(app, code, i, flags)
                    : f[1].equals("service") ? android.app.PendingIntent.getService(app, code, i, flags)
                    : android.app.PendingIntent.getBroadcast(app, code, i, flags);
            am.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + Long.parseLong(f[0]), op);
        }
        Files.delete(alarmsFile.toPath());
        scheduledAlarms();   // they count from now
        System.out.println("== the app's process is started again by its alarm");
    }

    /** Starts the local stand-in server in a process of its own, so that it outlives this phone. */
    private static void startServerIfNoneAnswers() throws Exception {
        if (standin.StandInServer.isRunning()) return;
        new File("target").mkdirs();
        new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Dstandin.port=" + standin.StandIn.port(),
                "-cp", System.getProperty("java.class.path"), "standin.StandInServer")
                .redirectErrorStream(true).redirectOutput(new File("target/standin-server.log")).start();
        for (int i = 0; i < 100 && !standin.StandInServer.isRunning(); i++) Thread.sleep(100);
        if (!standin.StandInServer.isRunning()) throw new IllegalStateException("the stand-in server does not start");
    }

    private boolean command(String[] w) throws Exception {
        switch (w[0]) {
            case "tap":
                if (w.length < 2) return false;
                if (prompt != null && (w[1].equals("allow") || w[1].equals("deny"))) {
                    answerPrompt(w[1].equals("allow"));
                } else if (!w[1].matches("[A-Za-z_]\\w*") || idOf(w[1]) == 0 || (w.length > 2 && !w[2].matches("\\d+"))) {
                    tapText(w.length > 2 ? w[1] + " " + w[2] : w[1]);
                } else {
                    View v = w.length > 2 ? nth(w[1], Integer.parseInt(w[2])) : find(w[1]);
                    boolean was = v instanceof Checkable && ((Checkable) v).isChecked();
                    // A switch toggles itself in performClick; other checkables only by their listener, if any.
                    if (!v.performClick() && v instanceof Checkable && ((Checkable) v).isChecked() == was) ((Checkable) v).toggle();
                }
                return true;
            case "text":
                if (w.length < 2) return false;
                EditText field = (EditText) find(w[1]);
                // The focus a tap gives the field (Robolectric's activity answers getCurrentFocus from its own record).
                field.requestFocus();
                if (field.getRootView() == top().getWindow().getDecorView()) shadowOf(top()).setCurrentFocus(field);
                field.setText(w.length > 2 ? w[2] : "");
                return true;
            case "hold":
                if (w.length < 2) return false;
                hold(find(w[1]), w.length > 2 ? Double.parseDouble(w[2]) : 1);
                return true;
            case "broadcast":
                if (w.length < 2) return false;
                broadcast(w[1], w.length > 2 ? w[2] : null);
                return true;
            case "network":
                if (w.length < 2 || !w[1].matches("on|off")) return false;
                network(w[1].equals("on"));
                return true;
            case "menu":
                if (w.length < 2) return false;
                int id = idOf(w[1]);
                PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
                Menu menu = popup != null && shadowOf(popup).isShowing() ? popup.getMenu() : null;
                if (menu != null && menu.findItem(id) != null) {
                    menu.performIdentifierAction(id, 0);
                    popup.dismiss();
                } else if (!clickPopupItem(id) && !shadowOf(top()).clickMenuItem(id)) {
                    System.out.println("! no menu item " + w[1]);
                }
                return true;
            case "back":
                Dialog d = topDialog();
                if (d != null) d.onBackPressed();
                else top().onBackPressed();
                return true;
            case "wait":
                if (w.length < 2) return false;
                pass(Math.round(Double.parseDouble(w[1]) * 1000));
                return true;
            case "screen":
                return true;
            case "shot":
                if (w.length < 2) return false;
                shot(new File(w[1]));
                return true;
            default:
                return false;
        }
    }

    /** Idles the main looper and lets background work land, then takes up what the app started. */
    private void follow() throws Exception {
        for (int round = 0; round < 20; round++) {
            boolean changed = false;
            for (int i = 0; i < 5; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            printSnackbars();
            // Activities started from any context, an activity or not (a service, the app).
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) {
                start(next);
                changed = true;
            }
            // Service starts and stops, in the order the app made them. The starts stay listed in Robolectric,
            // so that the app's stopService answers whether the service ran, as on a device.
            for (Object[] call; (call = ServiceCalls.next()) != null; changed = true) {
                if ((Boolean) call[0]) startService((Intent) call[1]);
                else stopService((Intent) call[1]);
            }
            while (shadowOf(app).getNextStoppedService() != null) continue;
            for (int i = stack.size() - 1; i >= 0; i--) {
                Activity a = stack.get(i).get();
                if (a.isFinishing()) {
                    finish(i);
                    changed = true;
                }
            }
            checkPrompt();
            if (!changed) return;
        }
    }

    /** A service in the foreground keeps the phone's app running with no activity (camera mode does so). */
    private boolean inForeground() {
        for (ServiceController<? extends Service> c : services) {
            if (shadowOf(c.get()).getLastForegroundNotification() != null && !shadowOf(c.get()).isForegroundStopped()) return true;
        }
        return false;
    }

    private void start(Intent intent) {
        if (intent.getComponent() == null || !intent.getComponent().getPackageName().equals(app.getPackageName())) {
            if (!PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) System.out.println("== outside the app: " + intent);
            Intent inner = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            Intent shown = inner != null ? inner : intent;
            if (shown.getStringExtra(Intent.EXTRA_TEXT) != null) System.out.println("   text: \"" + shown.getStringExtra(Intent.EXTRA_TEXT) + "\"");
            return;
        }
        try {
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
                for (int i = stack.size() - 1; i >= 0; i--) finish(i);
            }
            System.out.println("== start " + cls.getSimpleName());
            // The window of the activity on top has the focus, as on a device.
            if (!stack.isEmpty()) stack.get(stack.size() - 1).windowFocusChanged(false);
            stack.add(Robolectric.buildActivity(cls, intent).setup().windowFocusChanged(true));
            standin.Windows.show(stack.get(stack.size() - 1).get());
        } catch (ClassNotFoundException e) {
            System.out.println("! no activity " + intent.getComponent().getClassName());
        }
    }

    private void finish(int i) {
        ActivityController<? extends Activity> c = stack.remove(i);
        Activity a = c.get();
        c.pause().stop().destroy();
        if (i > 0 && i == stack.size()) {
            Activity below = stack.get(i - 1).get();
            ShadowActivity sa = shadowOf(a);
            shadowOf(below).receiveResult(a.getIntent(), sa.getResultCode(), sa.getResultIntent());
            stack.get(i - 1).resume().windowFocusChanged(true);
        }
    }

    private void startService(Intent intent) {
        try {
            Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            for (ServiceController<? extends Service> s : services) {
                if (s.get().getClass() == cls) {
                    s.withIntent(intent).startCommand(0, 1);
                    return;
                }
            }
            System.out.println("== service " + cls.getSimpleName());
            services.add(Robolectric.buildService(cls, intent).create().startCommand(0, 1));
        } catch (ClassNotFoundException | NullPointerException e) {
            System.out.println("! no service for " + intent);
        }
    }

    private void stopService(Intent intent) {
        for (int i = services.size() - 1; i >= 0; i--) {
            if (services.get(i).get().getClass().getName().equals(intent.getComponent().getClassName())) {
                services.remove(i).destroy();
            }
        }
    }

    /**
     * Moves the clock on in steps of 100 ms with the app's background work landing in real time
     * between them (at the real clock's pace, so that another phone can act meanwhile). A wait of
     * more than 5 minutes does so for its first 10 s (and 1 s after each alarm) only, the rest in steps
     * up to the next alarm (at most 2 minutes): hours pass in seconds. The alarms fire in clock order.
     */
    private void pass(long millis) throws Exception {
        long end = waited + millis;
        long fine = millis <= 300000 ? end : waited + 10000;
        // The clock time and the real time (ns) from which the steps of 100 ms keep the real clock's pace.
        long pacedFrom = waited, realFrom = System.nanoTime();
        while (waited < end) {
            boolean paced = waited < fine;
            long step = Math.min(end - waited, paced ? 100 : Math.max(100, Math.min(120000, nextAlarmIn())));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
            waited += step;
            if (fireDueAlarms()) fine = Math.max(fine, waited + 1000);
            Thread.sleep(step > 100 ? 5 : 20);
            follow();
            if (!paced) {
                pacedFrom = waited;
                realFrom = System.nanoTime();
            } else {
                Thread.sleep(Math.max(0, waited - pacedFrom - (System.nanoTime() - realFrom) / 1000000));
            }
        }
    }

    private List<ShadowAlarmManager.ScheduledAlarm> scheduledAlarms() {
        List<ShadowAlarmManager.ScheduledAlarm> all = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
        setAt.keySet().retainAll(new java.util.HashSet<>(all));
        for (ShadowAlarmManager.ScheduledAlarm a : all) setAt.putIfAbsent(a, System.currentTimeMillis() - waited);
        all.sort(java.util.Comparator.comparingLong(this::dueIn));
        return all;
    }

    /** Milliseconds of the device's clock until the alarm falls due (a wall-clock alarm counts from when it was set). */
    private long dueIn(ShadowAlarmManager.ScheduledAlarm a) {
        boolean wall = a.getType() == AlarmManager.RTC || a.getType() == AlarmManager.RTC_WAKEUP;
        return wall ? a.getTriggerAtMs() - setAt.getOrDefault(a, System.currentTimeMillis() - waited) - waited
                : a.getTriggerAtMs() - android.os.SystemClock.elapsedRealtime();
    }

    private long nextAlarmIn() {
        List<ShadowAlarmManager.ScheduledAlarm> all = scheduledAlarms();
        return all.isEmpty() ? Long.MAX_VALUE : dueIn(all.get(0));
    }

    /** Fires the alarms due, earliest first; each one's receiver runs before the next fires. */
    private boolean fireDueAlarms() throws Exception {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        boolean fired = false;
        for (List<ShadowAlarmManager.ScheduledAlarm> due; !(due = scheduledAlarms()).isEmpty() && dueIn(due.get(0)) <= 0; fired = true) {
            ShadowAlarmManager.ScheduledAlarm a = due.get(0);
            alarms.fireAlarm(a);
            // A repeating alarm's next time counts from when it was set, as its first did.
            for (ShadowAlarmManager.ScheduledAlarm next : alarms.getScheduledAlarms()) {
                if (next.getIntervalMs() > 0 && next.operation == a.operation && next.getTriggerAtMs() == a.getTriggerAtMs() + a.getIntervalMs()) {
                    setAt.putIfAbsent(next, setAt.get(a));
                }
            }
            follow();
        }
        return fired;
    }

    /** Robolectric registers the manifest's receivers without the data of their intent filters: they get it, as in the manifest. */
    private void manifestReceiverData() {
        for (org.robolectric.shadows.ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
            try {
                for (android.content.IntentFilter f : shadowOf(app.getPackageManager())
                        .getIntentFiltersForReceiver(new android.content.ComponentName(app, w.broadcastReceiver.getClass()))) {
                    for (int i = 0; i < f.countDataSchemes(); i++) {
                        if (!w.intentFilter.hasDataScheme(f.getDataScheme(i))) w.intentFilter.addDataScheme(f.getDataScheme(i));
                    }
                }
            } catch (RuntimeException notInManifest) {
                // a receiver the app registered itself
            }
        }
    }

    /** Presses the view, holds it for the seconds given (the clock moves on meanwhile), and lets go. */
    private void hold(View v, double seconds) throws Exception {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
        long down = android.os.SystemClock.uptimeMillis();
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(down, down, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        pass(Math.round(seconds * 1000));
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(down, android.os.SystemClock.uptimeMillis(), android.view.MotionEvent.ACTION_UP, x, y, 0));
    }

    /**
     * A system broadcast to the app's receivers (its manifest's and those registered). Short names:
     * boot, upgrade (the app's package replaced: data package:<the app>), shutdown.
     */
    private void broadcast(String action, String data) {
        switch (action) {
            case "boot": action = Intent.ACTION_BOOT_COMPLETED; break;
            case "upgrade": action = Intent.ACTION_PACKAGE_REPLACED; break;
            case "shutdown": action = Intent.ACTION_SHUTDOWN; break;
            default:
        }
        Intent intent = new Intent(action);
        if (data == null && action.equals(Intent.ACTION_PACKAGE_REPLACED)) data = "package:" + app.getPackageName();
        if (data != null) intent.setData(android.net.Uri.parse(data));
        if (action.equals(Intent.ACTION_PACKAGE_REPLACED)) intent.putExtra(Intent.EXTRA_REPLACING, true).putExtra(Intent.EXTRA_UID, android.os.Process.myUid());
        System.out.println("== broadcast " + intent);
        app.sendBroadcast(intent);
    }

    /**
     * Takes the network away or gives it back: the active network the app reads (Wi-Fi when on) and
     * the sticky connectivity and Wi-Fi state broadcasts, as Android sends them.
     */
    private void network(boolean on) {
        android.net.NetworkInfo info = org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                on ? android.net.NetworkInfo.DetailedState.CONNECTED : android.net.NetworkInfo.DetailedState.DISCONNECTED,
                android.net.ConnectivityManager.TYPE_WIFI, 0, true,
                on ? android.net.NetworkInfo.State.CONNECTED : android.net.NetworkInfo.State.DISCONNECTED);
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(on ? info : null);
        shadowOf(cm).setDefaultNetworkActive(on);
        System.out.println("== network " + (on ? "on (Wi-Fi)" : "off"));
        app.sendStickyBroadcast(new Intent(android.net.wifi.WifiManager.NETWORK_STATE_CHANGED_ACTION)
                .putExtra(android.net.wifi.WifiManager.EXTRA_NETWORK_INFO, info));
        app.sendStickyBroadcast(new Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(android.net.ConnectivityManager.EXTRA_NETWORK_INFO, info)
                .putExtra(android.net.ConnectivityManager.EXTRA_NETWORK_TYPE, android.net.ConnectivityManager.TYPE_WIFI)
                .putExtra(android.net.ConnectivityManager.EXTRA_NO_CONNECTIVITY, !on));
    }

    /** Records the app's service starts and stops (from any of its contexts) in the order it makes them. */
    @org.robolectric.annotation.Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
    public static class ServiceCalls extends org.robolectric.shadows.ShadowContextImpl {
        private static final java.util.Queue<Object[]> calls = new java.util.concurrent.ConcurrentLinkedQueue<>();

        static Object[] next() {
            return calls.poll();
        }

        @Override
        @org.robolectric.annotation.Implementation
        protected android.content.ComponentName startService(Intent service) {
            calls.add(new Object[] {true, service});
            return super.startService(service);
        }

        @Override
        @org.robolectric.annotation.Implementation
        protected boolean stopService(Intent name) {
            calls.add(new Object[] {false, name});
            return super.stopService(name);
        }
    }

    /** The system's permission prompt, answered by "tap allow" or "tap deny". */
    private void checkPrompt() {
        if (stack.isEmpty()) return;
        ShadowActivity.PermissionsRequest r = shadowOf(top()).getLastRequestedPermission();
        if (r != null && r != lastPrompt) {
            lastPrompt = r;
            prompt = r;
        }
    }

    private void answerPrompt(boolean allow) {
        int[] results = new int[prompt.requestedPermissions.length];
        Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (allow) {
            shadowOf(app).grantPermissions(prompt.requestedPermissions);
            try {
                Files.write(granted.toPath(), Arrays.asList(prompt.requestedPermissions),
                        java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.APPEND);
            } catch (IOException e) {
                System.out.println("! " + e);
            }
        }
        ShadowActivity.PermissionsRequest r = prompt;
        prompt = null;
        top().onRequestPermissionsResult(r.requestCode, r.requestedPermissions, results);
    }

    private Activity top() {
        return stack.get(stack.size() - 1).get();
    }

    private static Dialog topDialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing()) return shown.get(i);
        }
        return null;
    }

    private int idOf(String name) {
        Resources res = app.getResources();
        int id = res.getIdentifier(name, "id", app.getPackageName());
        return id != 0 ? id : res.getIdentifier(name, "id", "android");
    }

    /** The window that takes taps: the dialog on top, else the activity on top. */
    private View screenRoot() {
        Dialog d = topDialog();
        return d != null ? d.getWindow().getDecorView() : top().getWindow().getDecorView();
    }

    private View find(String name) {
        int id = idOf(name);
        View v = id == 0 ? null : screenRoot().findViewById(id);
        if (v == null) throw new IllegalArgumentException("no view " + name + " on this screen");
        return v;
    }

    /** The n-th shown view (from 1) with that id, as in a list of rows. */
    private View nth(String name, int n) {
        List<View> found = new ArrayList<>();
        collect(screenRoot(), idOf(name), found);
        if (n < 1 || n > found.size()) throw new IllegalArgumentException("no view " + name + " " + n + " on this screen");
        return found.get(n - 1);
    }

    private static void collect(View v, int id, List<View> found) {
        if (!v.isShown()) return;
        if (v.getId() == id) found.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), id, found);
        }
    }

    /** The lists of the popup menus shown over the screen (sub-windows, as MenuPopupHelper shows them). */
    private List<AdapterView<?>> popupMenus() {
        List<AdapterView<?>> lists = new ArrayList<>();
        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        for (View root : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            ViewGroup.LayoutParams lp = root.getLayoutParams();
            if (root.isShown() && lp instanceof WindowManager.LayoutParams
                    && ((WindowManager.LayoutParams) lp).type >= WindowManager.LayoutParams.FIRST_SUB_WINDOW
                    && ((WindowManager.LayoutParams) lp).type <= WindowManager.LayoutParams.LAST_SUB_WINDOW) {
                collectLists(root, lists);
            }
        }
        return lists;
    }

    private static void collectLists(View v, List<AdapterView<?>> lists) {
        if (v instanceof AdapterView && ((AdapterView<?>) v).getCount() > 0 && ((AdapterView<?>) v).getItemAtPosition(0) instanceof MenuItem) {
            lists.add((AdapterView<?>) v);
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collectLists(((ViewGroup) v).getChildAt(i), lists);
        }
    }

    private boolean clickPopupItem(int id) {
        for (AdapterView<?> list : popupMenus()) {
            for (int i = 0; i < list.getCount(); i++) {
                if (((MenuItem) list.getItemAtPosition(i)).getItemId() == id) {
                    list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getItemIdAtPosition(i));
                    return true;
                }
            }
        }
        return false;
    }

    /** Taps the view that shows the text, or the list row that shows it (also a row scrolled off the screen). */
    private void tapText(String text) {
        if (!tapText(screenRoot(), text)) {
            throw new IllegalArgumentException("nothing shows \"" + text + "\" on this screen");
        }
    }

    private static boolean tapText(View v, String text) {
        if (!v.isShown()) return false;
        if (v instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) v;
            for (int i = 0; i < list.getCount(); i++) {
                View row = list.getAdapter().getView(i, null, list);
                if (showsText(row, text)) {
                    list.performItemClick(row, i, list.getItemIdAtPosition(i));
                    return true;
                }
            }
            return false;
        }
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) {
            for (View c = v; c != null; c = c.getParent() instanceof View ? (View) c.getParent() : null) {
                if (c.isClickable()) return c.performClick() || true;
            }
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = g.getChildCount() - 1; i >= 0; i--) {
                if (tapText(g.getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    private static boolean showsText(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return true;
        if (!(v instanceof ViewGroup)) return false;
        for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            if (showsText(((ViewGroup) v).getChildAt(i), text)) return true;
        }
        return false;
    }

    private void printScreen() {
        List<ShadowAlarmManager.ScheduledAlarm> alarms = scheduledAlarms();
        if (stack.isEmpty() && !inForeground() && !alarms.isEmpty()) {
            System.out.println("== no activity on screen; an alarm of the app is due in " + Math.max(0, dueIn(alarms.get(0)) / 1000) + " s");
            return;
        }
        if (prompt != null) {
            System.out.println("== permission prompt: " + String.join(", ", prompt.requestedPermissions) + "  [allow] [deny]");
            return;
        }
        // What the app posts to the status bar, each notice once.
        for (android.app.Notification n : shadowOf((android.app.NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            if (!notified.add(n)) continue;
            System.out.println("== notification: \"" + n.extras.getCharSequence(android.app.Notification.EXTRA_TITLE) + "\" \""
                    + n.extras.getCharSequence(android.app.Notification.EXTRA_TEXT) + "\"" + (n.extras.get(android.app.Notification.EXTRA_PICTURE) != null ? " [picture]" : ""));
        }
        if (stack.isEmpty() && !inForeground()) {
            System.out.println("== no activity on screen, no service in the foreground, no alarm: the phone stays on (quit ends it)");
            return;
        }
        if (stack.isEmpty()) {
            System.out.print("== no activity on screen; in the foreground:");
            for (ServiceController<? extends Service> c : services) {
                if (shadowOf(c.get()).getLastForegroundNotification() != null && !shadowOf(c.get()).isForegroundStopped()) {
                    System.out.print(" " + c.get().getClass().getSimpleName());
                }
            }
            System.out.println();
            return;
        }
        Activity a = top();
        System.out.println("== screen: " + a.getClass().getSimpleName() + " \"" + a.getTitle() + "\"");
        print(a.getWindow().getDecorView(), 1);
        Dialog d = topDialog();
        if (d != null) {
            System.out.println("== dialog: " + d.getClass().getSimpleName());
            print(d.getWindow().getDecorView(), 1);
        }
        for (AdapterView<?> list : popupMenus()) {
            System.out.println("== popup menu (menu <id>):");
            for (int i = 0; i < list.getCount(); i++) {
                MenuItem item = (MenuItem) list.getItemAtPosition(i);
                System.out.println("  #" + app.getResources().getResourceEntryName(item.getItemId()) + ": \"" + item.getTitle() + "\"");
            }
        }
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("== toast: \"" + ShadowToast.getTextOfLatestToast() + "\"");
        }
    }

    /** A Snackbar the app shows in one of its windows is printed once, when it shows (it may be gone before the screen is). */
    private void printSnackbars() {
        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        for (View root : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) printSnackbars(root);
    }

    private void printSnackbars(View v) {
        if (v instanceof com.google.android.material.snackbar.SnackbarContentLayout) {
            if (snackbars.add(v)) {
                System.out.println("== snackbar: \"" + ((com.google.android.material.snackbar.SnackbarContentLayout) v).getMessageView().getText() + "\"");
            }
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) printSnackbars(((ViewGroup) v).getChildAt(i));
        }
    }

    private static void print(View v, int depth) {
        for (View c = v; c != null; c = c.getParent() instanceof View ? (View) c.getParent() : null) {
            if (c.getVisibility() != View.VISIBLE) return;
        }
        String id = idName(v);
        CharSequence text = v instanceof TextView ? ((TextView) v).getText() : null;
        boolean hasText = text != null && text.length() > 0;
        boolean shown = !id.isEmpty() || hasText;
        if (shown) {
            StringBuilder sb = new StringBuilder("  ".repeat(depth)).append(v.getClass().getSimpleName()).append(id);
            if (hasText) sb.append(": \"").append(text.toString().replace("\n", "\\n")).append('"');
            if (v instanceof Checkable) sb.append(((Checkable) v).isChecked() ? " [on]" : " [off]");
            if (v instanceof WebView && shadowOf((WebView) v).getLastLoadedUrl() != null) {
                sb.append(" <").append(shadowOf((WebView) v).getLastLoadedUrl()).append('>');
            }
            if (v instanceof android.widget.ImageView) sb.append(imageOf(((android.widget.ImageView) v).getDrawable()));
            System.out.println(sb);
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) print(g.getChildAt(i), shown ? depth + 1 : depth);
        }
        if (v instanceof AbsListView) {
            // The rows below the screen's end, as scrolling would show them.
            AbsListView list = (AbsListView) v;
            for (int i = list.getLastVisiblePosition() + 1; i < list.getCount(); i++) {
                View row = list.getAdapter().getView(i, null, list);
                print(row, depth + 1);
            }
        }
    }

    /** An image view's picture: the drawable resource it shows, or the size of a bitmap. */
    private static String imageOf(android.graphics.drawable.Drawable d) {
        if (d == null) return "";
        if (d instanceof android.graphics.drawable.BitmapDrawable) {
            Bitmap b = ((android.graphics.drawable.BitmapDrawable) d).getBitmap();
            if (b == null) return " [no bitmap]";
            if (shadowOf(d).getCreatedFromResId() <= 0) return " [bitmap " + b.getWidth() + "x" + b.getHeight() + "]";
        }
        int res = shadowOf(d).getCreatedFromResId();
        try {
            return res > 0 ? " [" + RuntimeEnvironment.getApplication().getResources().getResourceEntryName(res) + "]" : "";
        } catch (Resources.NotFoundException e) {
            return "";
        }
    }

    private static String idName(View v) {
        if (v.getId() == View.NO_ID) return "";
        try {
            return " #" + v.getResources().getResourceEntryName(v.getId());
        } catch (Resources.NotFoundException e) {
            return "";
        }
    }

    private void shot(File out) throws Exception {
        View root = screenRoot();
        Bitmap bmp = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        root.draw(canvas);
        drawVideo(root, root, canvas);
        try (FileOutputStream fos = new FileOutputStream(out)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
        }
        System.out.println("== shot " + out + " " + bmp.getWidth() + "x" + bmp.getHeight());
    }

    /**
     * Video views draw nothing here (no GL): the shot takes the next frame each one receives
     * (as the app's own frame grab does) and draws it in the view's place; the frame is reported.
     */
    private static boolean drawVideo(View root, View v, Canvas canvas) throws InterruptedException {
        boolean drawn = false;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) drawn |= drawVideo(root, ((ViewGroup) v).getChildAt(i), canvas);
        }
        if (!(v instanceof org.webrtc.SurfaceViewRenderer) || !v.isShown()) return drawn;
        java.util.concurrent.ArrayBlockingQueue<Bitmap> next = new java.util.concurrent.ArrayBlockingQueue<>(1);
        ((org.webrtc.SurfaceViewRenderer) v).addFrameListener(next::offer, 1f);
        Bitmap frame = next.poll(3, java.util.concurrent.TimeUnit.SECONDS);
        if (frame == null) {
            System.out.println("== video" + idName(v) + ": no frame in 3 s");
            return drawn;
        }
        int[] at = new int[2];
        int[] rootAt = new int[2];
        v.getLocationInWindow(at);
        root.getLocationInWindow(rootAt);
        android.graphics.Rect place = new android.graphics.Rect(at[0] - rootAt[0], at[1] - rootAt[1],
                at[0] - rootAt[0] + v.getWidth(), at[1] - rootAt[1] + v.getHeight());
        if (!place.isEmpty()) canvas.drawBitmap(frame, null, place, null);
        // The views drawn after it (the controls over the video) go on top again.
        for (View child = v; child != root; child = (View) child.getParent()) {
            ViewGroup parent = (ViewGroup) child.getParent();
            for (int i = parent.indexOfChild(child) + 1; i < parent.getChildCount(); i++) {
                View above = parent.getChildAt(i);
                if (above.getVisibility() != View.VISIBLE) continue;
                int[] pos = new int[2];
                above.getLocationInWindow(pos);
                canvas.save();
                canvas.translate(pos[0] - rootAt[0], pos[1] - rootAt[1]);
                above.draw(canvas);
                canvas.restore();
            }
        }
        System.out.println(String.format("== video%s: frame %dx%d, colour #%06X", idName(v), frame.getWidth(),
                frame.getHeight(), frame.getPixel(frame.getWidth() / 2, frame.getHeight() / 2) & 0xffffff));
        return true;
    }
}
