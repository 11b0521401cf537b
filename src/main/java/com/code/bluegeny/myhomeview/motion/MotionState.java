/*
 * Holds the state of one motion-detection run, used by FrameAnalyzer and MotionDetector, along
 * with process-wide static flags shared by every instance.
 */
package com.code.bluegeny.myhomeview.motion;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.opencv.core.Mat;

public class MotionState {
    /**
     * 10000 ms: MotionDetector reports RECONNECTING once a motion period has lasted this long.
     */
    public static int timeoutMillis = 10000;
    public static volatile AtomicBoolean motionEnabled = new AtomicBoolean(false);
    public static volatile AtomicBoolean cameraReady = new AtomicBoolean(false);
    public static volatile AtomicBoolean openCvReady = new AtomicBoolean(false);
    public static volatile AtomicBoolean busy = new AtomicBoolean(false);

    public Mat previousFrame;
    public Mat accumulator;

    public int sensitivity = 40;
    public int threshold = 10;
    /**
     * Consecutive changed frames, capped at 20 by FrameAnalyzer and compared with threshold.
     */
    public int motionCount = 0;

    /**
     * Both hold currentTimeMillis values; starting at 0, the first still frame already counts as
     * more than two seconds past lastFrameTime.
     */
    public long lastFrameTime = 0;
    public long lastMotionTime = 0;

    public ArrayList<byte[]> frameData = new ArrayList<>();
    public ArrayList<byte[]> frameBuffer = new ArrayList<>();
    public ArrayList<byte[]> frameBackup = new ArrayList<>();

    public ArrayList<Integer> frameIndexes = new ArrayList<>();
    public ArrayList<Long> frameTimes = new ArrayList<>();
    public ArrayList<Long> frameTimesBackup = new ArrayList<>();
}
