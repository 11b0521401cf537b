/*
 * Runs one motion check on a single frame and reports the result to a StateListener as an integer
 * code from State. start builds a Runnable and calls run() on it, so the check runs on the
 * caller's thread before start returns. The code it reports depends on the static
 * MotionState.motionEnabled flag and on the state's lastMotionTime and lastFrameTime. Within one
 * motion period, these give a ten-second overall timeout and a two-second quiet window.
 */
package com.code.bluegeny.myhomeview.encoder;

import com.code.bluegeny.myhomeview.firebase.CrashReporter;
import com.code.bluegeny.myhomeview.motion.MotionState;

import org.opencv.core.Mat;

public class MotionDetector {

    private Thread thread;
    private StateListener listener;
    private MotionState state;
    private Mat frame;
    private FrameAnalyzer analyzer;

    public MotionDetector(Mat frame, MotionState state) {
        this.frame = frame;
        this.state = state;
        analyzer = new FrameAnalyzer(state);
    }

    public MotionDetector setMotionListener(FrameAnalyzer.MotionListener listener) {
        analyzer.setListener(listener);
        return this;
    }

    private void notifyState(int state) {
        if(listener != null)
            listener.onState(state);
    }

    /**
     * Codes 1 to 7 passed to StateListener.onState.
     */
    public static class State {
        public static int MOTION_DETECTED = 1;
        public static int TIMEOUT = 2;
        public static int RECONNECTING = 3;
        public static int WAITING = 4;
        public static int MOTION_ONGOING = 5;
        public static int FRAME_DONE = 6;
        public static int ERROR = 7;
    }

    public void start(StateListener listener) {
        this.listener = listener;

        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (!Thread.currentThread().isInterrupted()) {
                        long now = System.currentTimeMillis();

                        // Motion period has run past the timeout.
                        if (MotionState.motionEnabled.get()) {
                            // With timeoutMillis 10000, a motion period that began at time t
                            // reports RECONNECTING at any check from t + 10000 on, before the
                            // frame is even analyzed.
                            if (now - state.lastMotionTime >= MotionState.timeoutMillis) {
                                notifyState(State.RECONNECTING);
                                return;
                            }
                        }

                        if (analyzer.detect(frame)) {
                            // lastFrameTime moves only on frames with motion; the two-second quiet
                            // window below is measured from it.
                            state.lastFrameTime = now;

                            // First detection starts a new motion period.
                            if (!MotionState.motionEnabled.get()) {
                                // lastMotionTime is set only here, when motion is seen while
                                // motionEnabled is false; setting motionEnabled is left to the
                                // listener.
                                state.lastMotionTime = System.currentTimeMillis();
                                notifyState(State.MOTION_DETECTED);
                            } else {
                                notifyState(State.MOTION_ONGOING);
                            }
                        } else {
                            // No motion for 2 seconds or more.
                            if (now - state.lastFrameTime >= 2000) {
                                // With lastFrameTime 1000, a still frame at 3500 gives TIMEOUT and
                                // one at 2500 gives WAITING, but only while motionEnabled is true;
                                // otherwise both cases fall through to FRAME_DONE.
                                if (MotionState.motionEnabled.get()) {
                                    notifyState(State.TIMEOUT);
                                    return;
                                }
                            } else {
                                // Motion was seen within the last 2 seconds.
                                if (MotionState.motionEnabled.get()) {
                                    notifyState(State.WAITING);
                                    return;
                                }
                            }
                            // Drop the reference to the analyzed frame.
                            frame = null;
                            // An interrupt during this sleep throws InterruptedException, which
                            // the catch below reports as ERROR.
                            Thread.sleep(20);
                            notifyState(State.FRAME_DONE);
                        }
                    } else {
                        notifyState(State.ERROR);
                    }
                } catch (Exception e) {
                    // Catching InterruptedException clears the interrupt flag, so it is set again
                    // for the calling thread.
                    if (e instanceof InterruptedException)
                        Thread.currentThread().interrupt();
                    CrashReporter.recordException(e);
                    e.printStackTrace();
                    notifyState(State.ERROR);
                }
            }
        });

        // run() executes the Runnable on the current thread; the Thread object is never started.
        thread.run();
    }

    public void stop() {
        if(thread != null) {
            thread.interrupt();
            thread = null;
        }
    }

    public interface StateListener {
        void onState(int state);
    }
}
