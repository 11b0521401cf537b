/*
 * Drives Mat_Motion_Detect_Test_Only_Video_Thread_Activity through its private methods via
 * ReflectionHelpers, with no real recording. One test puts the screen into the record state and
 * checks which controls are shown. The other writes a small video file, has the screen show it as
 * a thumbnail and clicks it. It then queries the started intent's uri through the content resolver
 * for the file's name and size.
 */
package com.code.bluegeny.myhomeview.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.provider.OpenableColumns;

import com.code.bluegeny.myhomeview.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.nio.file.Files;

import standin.Providers;

/** The motion test screen: while it records, the play controls go and the preview and the stop button stay; its video opens in a player. */
@RunWith(RobolectricTestRunner.class)
public class MotionTestScreenTest {

    @Test
    public void recordingKeepsThePreviewAndTheStopButton() {
        ActivityController<Mat_Motion_Detect_Test_Only_Video_Thread_Activity> c =
                Robolectric.buildActivity(Mat_Motion_Detect_Test_Only_Video_Thread_Activity.class).setup();
        Mat_Motion_Detect_Test_Only_Video_Thread_Activity screen = c.get();
        ReflectionHelpers.callInstanceMethod(screen, "setUiState", ClassParameter.from(int.class, 3));   // STATE_RECORD

        // isShown is true only when the view and all its ancestors are visible, so a hidden parent
        // also fails these checks.
        assertFalse(screen.findViewById(R.id.imageButton_motion_play).isShown());
        assertTrue(screen.findViewById(R.id.motion_preview).isShown());
        assertTrue(screen.findViewById(R.id.imageButton_motion_stop).isShown());
        c.pause().stop().destroy();
    }

    @Test
    public void theThumbnailOpensTheVideoForAPlayerToRead() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // External storage is pointed at the Pictures folder's parent, so the public Pictures path
        // above lies inside it.
        ShadowEnvironment.setExternalStorageDirectory(pictures.getParentFile().toPath());
        Providers.install(app);
        File video = new File(pictures, "SeeCiTV_Motion/test.mp4");
        video.getParentFile().mkdirs();
        // The file is three bytes long, so the SIZE column read back below must be 3.
        Files.write(video.toPath(), new byte[] {1, 2, 3});
        ActivityController<Mat_Motion_Detect_Test_Only_Video_Thread_Activity> c =
                Robolectric.buildActivity(Mat_Motion_Detect_Test_Only_Video_Thread_Activity.class).setup();
        Mat_Motion_Detect_Test_Only_Video_Thread_Activity screen = c.get();
        // What the screen does when the recorded video is written.
        ReflectionHelpers.callInstanceMethod(screen, "showThumbnail", ClassParameter.from(String.class, video.getPath()));

        screen.findViewById(R.id.imageView_motion_video_thumbnail).performClick();
        // Robolectric records the started activity instead of launching it; the intent's data is
        // the uri a player would open.
        Intent play = shadowOf(screen).getNextStartedActivity();
        // try-with-resources closes the cursor even when an assertion inside fails.
        try (Cursor file = app.getContentResolver().query(play.getData(), null, null, null, null)) {
            assertTrue(file.moveToFirst());
            assertEquals("test.mp4", file.getString(file.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)));
            assertEquals(3, file.getLong(file.getColumnIndexOrThrow(OpenableColumns.SIZE)));
        }
        c.pause().stop().destroy();
    }
}
