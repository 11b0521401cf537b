// Stand-in for OpenCV's Android loader (org.opencv.android.OpenCVLoader): loads the desktop natives
// of org.openpnp:opencv instead of the Android library or the OpenCV Manager app.
package org.opencv.android;

import android.content.Context;

public class OpenCVLoader {
    public static final String OPENCV_VERSION_3_0_0 = "3.0.0";

    /** Loads the bundled natives; true when OpenCV is ready. */
    public static boolean initDebug() {
        try {
            nu.pattern.OpenCV.loadLocally();
            return true;
        } catch (Throwable e) {
            System.err.println("OpenCVLoader stand-in: " + e);
            return false;
        }
    }

    /** There is no OpenCV Manager app: tries the bundled natives and reports the outcome. */
    public static boolean initAsync(String version, Context context, LoaderCallbackInterface callback) {
        boolean ok = initDebug();
        callback.onManagerConnected(ok ? LoaderCallbackInterface.SUCCESS : LoaderCallbackInterface.INIT_FAILED);
        return ok;
    }
}
