package com.code.bluegeny.myhomeview;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The splash screen's Play services gate passes: the stand-in Play services are available. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class) // the gate needs nothing of CustomBranchApp
public class PlayServicesCheckerTest {

    @Test
    public void playServicesGatePassesWithoutADialog() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertTrue(new PlayServicesChecker().checkPlayServices(activity));
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(activity.isFinishing());
    }
}
