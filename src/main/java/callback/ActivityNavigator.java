package callback;

import android.app.Activity;
import android.os.SystemClock;

import com.code.bluegeny.myhomeview.firebase.AnalyticsLogger;

/**
 * Reports how long a screen was in front: start when it resumes, stop when it pauses; the time in
 * seconds goes to the analytics as SCREEN_TIME under the screen's class name.
 */
public class ActivityNavigator {
    private long startedAt = -1;

    public void start(Activity activity) {
        startedAt = SystemClock.elapsedRealtime();
    }

    public void stop(Activity activity) {
        if (startedAt < 0) return;
        long seconds = (SystemClock.elapsedRealtime() - startedAt) / 1000;
        startedAt = -1;
        AnalyticsLogger.logCustomLong("SCREEN_TIME", activity.getClass().getSimpleName(), seconds);
    }
}
