package com.code.bluegeny.myhomeview.encoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.code.bluegeny.myhomeview.motion.MotionState;
import com.code.bluegeny.myhomeview.motion.OpenCvLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;
import org.opencv.video.BackgroundSubtractorMOG2;
import org.opencv.video.Video;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;

/**
 * The camera's motion pipeline as Mat_Motion_Detect_Video_Connect_Activity joins it: OpenCvLoader,
 * then per 320x240 NV21 preview frame gray, blur, MOG2 foreground mask and MotionDetector.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MotionDetectorTest {
    private final MotionState state = new MotionState();
    private BackgroundSubtractorMOG2 subtractor;
    private Mat mask;

    /** A solid-colour preview frame through the activity's onPreviewFrame steps; the detector's state. */
    private int frame(int luma) {
        byte[] nv21 = new byte[320 * 240 * 3 / 2];
        Arrays.fill(nv21, 0, 320 * 240, (byte) luma);
        Arrays.fill(nv21, 320 * 240, nv21.length, (byte) 128);
        Mat img = new Mat(360, 320, CvType.CV_8UC1);
        img.put(0, 0, nv21);
        Imgproc.cvtColor(img, img, Imgproc.COLOR_YUV2GRAY_NV21);
        int k = 2 * state.sensitivity + 1;
        Imgproc.GaussianBlur(img, img, new Size(k, k), 0.0);
        subtractor.apply(img, mask, 0.1);
        int[] result = {0};
        new MotionDetector(mask, state).start(s -> result[0] = s);
        return result[0];
    }

    @Test
    public void aChangedFrameIsFlaggedAndAnUnchangedOneIsNot() {
        boolean[] loaded = {false};
        new OpenCvLoader(RuntimeEnvironment.getApplication()).load(ok -> loaded[0] = ok);
        assertTrue(loaded[0]);
        subtractor = Video.createBackgroundSubtractorMOG2();
        mask = new Mat();
        state.threshold = 1; // the most sensitive setting of the motion test screen

        for (int i = 0; i < 5; i++) frame(60); // the background is learnt
        for (int i = 0; i < 5; i++) assertEquals(MotionDetector.State.FRAME_DONE, frame(60));

        frame(200); // the scene changes: the mask turns foreground, then back as MOG2 learns it
        assertEquals(MotionDetector.State.MOTION_DETECTED, frame(200));
    }
}
