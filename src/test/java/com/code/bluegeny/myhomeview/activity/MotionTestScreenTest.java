package com.code.bluegeny.myhomeview.activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.code.bluegeny.myhomeview.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The motion test screen while it records: the play controls go, the preview and the stop button stay. */
@RunWith(RobolectricTestRunner.class)
public class MotionTestScreenTest {

    @Test
    public void recordingKeepsThePreviewAndTheStopButton() {
        ActivityController<Mat_Motion_Detect_Test_Only_Video_Thread_Activity> c =
                Robolectric.buildActivity(Mat_Motion_Detect_Test_Only_Video_Thread_Activity.class).setup();
        Mat_Motion_Detect_Test_Only_Video_Thread_Activity screen = c.get();
        ReflectionHelpers.callInstanceMethod(screen, "setUiState", ClassParameter.from(int.class, 3));   // STATE_RECORD

        assertFalse(screen.findViewById(R.id.imageButton_motion_play).isShown());
        assertTrue(screen.findViewById(R.id.motion_preview).isShown());
        assertTrue(screen.findViewById(R.id.imageButton_motion_stop).isShown());
        c.pause().stop().destroy();
    }
}
