/*
 * Frame-differencing motion check over a MotionState shared with its caller. The first call to
 * detect stores a copy of the frame. Each later call compares the new frame with the stored one,
 * counts consecutive changed frames in motionCount, reports the count to the listener, and returns
 * true once it is above the threshold. An unchanged frame resets the count, clears the accumulator
 * and drops the stored frame, so the next call starts over.
 */
package com.code.bluegeny.myhomeview.encoder;

import com.code.bluegeny.myhomeview.motion.MotionState;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;

public class FrameAnalyzer {
    private MotionState state;
    private MotionListener listener;

    public FrameAnalyzer(MotionState state) {
        this.state = state;
    }

    public interface MotionListener {
        void onMotionCount(int motionCount);
    }

    private void notifyMotionCount(int count) {
        if(listener != null)
            listener.onMotionCount(count);
    }

    public FrameAnalyzer setListener(MotionListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * Any nonzero pixel in the absolute difference counts as movement. For example, with threshold
     * 10, the eleventh changed frame in a row gives motionCount 11 and returns true.
     */
    private boolean analyzeFrame(Mat newFrame) {
        boolean motion = false;

        Mat diff = new Mat();
        Core.absdiff(state.previousFrame, newFrame, diff);

        int diffAmount = Core.countNonZero(diff);

        if (diffAmount > 0) {
            // Movement
            state.motionCount++;

            Core.add(state.accumulator, diff, state.accumulator);
        } else if (diffAmount == 0) {
            // No movement
            state.motionCount = 0;
            // A fully still frame resets the run; previousFrame is released and set to null, which
            // is why detect checks it for null afterwards.
            state.accumulator.setTo(new Scalar(0.0));
            state.previousFrame.release();
            state.previousFrame = null;
        }
        diff.release();

        // The count stops at 20, so a threshold of 20 or more can never be passed.
        if (state.motionCount > 20) state.motionCount = 20;

        notifyMotionCount(state.motionCount);

        // If we're above threshold, we're in business.
        if (state.motionCount > state.threshold)
            motion = true;

        return motion;
    }

    public boolean detect(Mat newFrame) {
        boolean motion = false;

        if (state.previousFrame == null) {
            state.motionCount = 0;
            // Cloned, so later changes to or release of the caller's Mat do not touch the stored
            // frame.
            state.previousFrame = newFrame.clone(); // Initialize for the first time
            if (state.accumulator == null)
                state.accumulator = new Mat(state.previousFrame.rows(), state.previousFrame.cols(), CvType.CV_8UC1, new Scalar(0.0));
        } else {
            motion = analyzeFrame(newFrame);
            // analyzeFrame may already have released previousFrame and set it to null on a still
            // frame.
            if (state.previousFrame != null)
                state.previousFrame.release();
            state.previousFrame = newFrame.clone();
        }

        return motion;
    }
}
