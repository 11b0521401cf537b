package alarm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.code.bluegeny.myhomeview.firebase.CrashReporter;
import com.code.bluegeny.myhomeview.mainactivity_service.MainActivity_Service;
import com.code.bluegeny.myhomeview.mainactivity_service.ServiceStarter;

/**
 * Checks that camera mode came up after the viewer switched this phone to it: after the delay,
 * camera mode that is not running is started (with the standby screen for scheduleWakeLock). With
 * repeat, the check comes again after the same delay while camera mode is not running.
 */
public class AlarmHelper {
    private static final String TAG = "GN_AlarmHelper";

    /** Camera mode with its standby screen kept on. */
    public static void scheduleWakeLock(Context context, int delayMillis, boolean repeat) {
        schedule(context.getApplicationContext(), delayMillis, repeat, true);
    }

    /** Camera mode for motion detection. */
    public static boolean scheduleCheck(Context context, int delayMillis, boolean repeat) {
        return schedule(context.getApplicationContext(), delayMillis, repeat, false);
    }

    /** Camera mode for the photo report. */
    public static boolean scheduleRecheck(Context context, int delayMillis, boolean repeat) {
        return schedule(context.getApplicationContext(), delayMillis, repeat, false);
    }

    private static boolean schedule(final Context context, final int delayMillis, final boolean repeat,
                                    final boolean keepScreenOn) {
        return new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (MainActivity_Service.isRunning) return;
                CrashReporter.logField(TAG, "camera mode not running: start it");
                if (keepScreenOn) ServiceStarter.Launcher.startKeepScreenOn(context);
                else ServiceStarter.Launcher.start(context);
                if (repeat) schedule(context, delayMillis, true, keepScreenOn);
            }
        }, delayMillis);
    }
}
