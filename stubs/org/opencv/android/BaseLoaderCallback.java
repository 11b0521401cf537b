// Stand-in for OpenCV's Android loader callback base (org.opencv.android.BaseLoaderCallback).
package org.opencv.android;

import android.content.Context;
import android.util.Log;

public abstract class BaseLoaderCallback implements LoaderCallbackInterface {
    public BaseLoaderCallback(Context context) {
    }

    /** Default handling: a failed load is only logged (the library shows a dialog here). */
    @Override
    public void onManagerConnected(int status) {
        if (status != SUCCESS) {
            Log.e("OpenCVLoader", "OpenCV did not load, status " + status);
        }
    }
}
