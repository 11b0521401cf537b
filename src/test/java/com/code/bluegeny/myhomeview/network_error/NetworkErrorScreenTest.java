/*
 * Exercises Network_Error_Dialog and its retry alarm. While the screen is up, an alarm to
 * Network_Error_AlarmReceiver stays armed 30 seconds ahead and is armed again each time it fires,
 * with NetworkErrorAlarm.scheduled showing whether re-arming is on. Closing the screen turns that
 * flag off, so the alarm already armed fires one last time and is not set again. A second test
 * covers two overlapping screens, where closing the older one must not stop the retry that the
 * newer one still needs.
 */
package com.code.bluegeny.myhomeview.network_error;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.widget.TextView;

import com.code.bluegeny.myhomeview.R;
import com.code.bluegeny.myhomeview.activity.network_error.NetworkErrorAlarm;
import com.code.bluegeny.myhomeview.activity.network_error.Network_Error_AlarmReceiver;
import com.code.bluegeny.myhomeview.activity.network_error.Network_Error_Dialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

/** The network-error screen of camera mode: its texts, and the 30-second Wi-Fi retry while it is up. */
@RunWith(RobolectricTestRunner.class)
public class NetworkErrorScreenTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void theWifiRetryRunsEvery30SecondsWhileTheScreenIsUp() {
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Reading the clock before and after setup lets the trigger be checked against a window of
        // 30,000 ms past either read, without knowing exactly when the alarm was set.
        long before = System.currentTimeMillis();
        ActivityController<Network_Error_Dialog> screen = Robolectric.buildActivity(Network_Error_Dialog.class).setup();
        long after = System.currentTimeMillis();
        assertFalse(((TextView) screen.get().findViewById(R.id.textView_connecting)).getText().toString().isEmpty());
        assertEquals("Close", ((TextView) screen.get().findViewById(R.id.textView_ned_close)).getText().toString());

        ShadowAlarmManager.ScheduledAlarm retry = shadowOf(alarms).peekNextScheduledAlarm();
        assertNotNull(retry);
        assertTrue(retry.getTriggerAtMs() >= before + 30000 && retry.getTriggerAtMs() <= after + 30000);
        assertEquals(Network_Error_AlarmReceiver.class.getName(), shadowOf(retry.operation).getSavedIntent().getComponent().getClassName());

        // It fires: the retry is armed again for the next 30 seconds.
        shadowOf(alarms).fireAlarm(retry);
        // Runs the receiver's posted work on the main looper so the alarm is armed again before
        // the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(shadowOf(alarms).peekNextScheduledAlarm());
        assertTrue(NetworkErrorAlarm.scheduled);

        // The screen is closed: the retry is not armed again.
        screen.get().findViewById(R.id.textView_ned_close).performClick();
        screen.pause().stop().destroy();
        assertFalse(NetworkErrorAlarm.scheduled);
        // The alarm armed before closing still fires, but with scheduled false the receiver sets
        // no new one, so none is left.
        shadowOf(alarms).fireAlarm(shadowOf(alarms).peekNextScheduledAlarm());   // the one still armed goes off once more
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());
    }

    @Test
    public void theRetryGoesOnWhenAnOlderScreenClosesAfterANewOneOpened() {
        // The older screen is paused before the newer one is set up, as when one screen is covered
        // by the next; destroying the older one must leave the newer one visible and the retry on.
        ActivityController<Network_Error_Dialog> older = Robolectric.buildActivity(Network_Error_Dialog.class).setup().pause();
        ActivityController<Network_Error_Dialog> newer = Robolectric.buildActivity(Network_Error_Dialog.class).setup();
        older.stop().destroy();
        assertTrue(Network_Error_Dialog.isDialogVisible());
        assertTrue(NetworkErrorAlarm.scheduled);
        newer.pause().stop().destroy();
        assertFalse(NetworkErrorAlarm.scheduled);
    }
}
