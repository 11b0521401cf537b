/*
 * Initializes OpenCV and reports success or failure once through a Callback. load first tries the
 * bundled libraries with initDebug; if that works, it calls its own loader callback with SUCCESS
 * at once. Otherwise it asks the OpenCV Manager with initAsync, and the result arrives later
 * through onManagerConnected.
 */
package com.code.bluegeny.myhomeview.motion;

import android.content.Context;

import org.opencv.android.BaseLoaderCallback;
import org.opencv.android.OpenCVLoader;

public class OpenCvLoader {


    private static String logTag = "OpenCV_Loader";
    private Context context;

    public OpenCvLoader(Context context) {
        this.context = context;
    }

    public interface Callback {
        void onResult(boolean success);
    }

    public Callback callback;
    private BaseLoaderCallback loaderCallback;

    /**
     * The callback is cleared after its first result, so any later result is dropped.
     */
    public void deliver(boolean success) {
        if(callback != null) {
            callback.onResult(success);
            callback = null;
        }
    }

    public void load(Callback callback) {
        this.callback = callback;

        loaderCallback = new BaseLoaderCallback(context) {

            @Override
            public void onManagerConnected(int state) {
                switch (state) {
                    case BaseLoaderCallback.SUCCESS : {
                        deliver(true);
                        break;
                    }
                    default: {
                        deliver(false);
                        // After false is reported, the base class's own handling of the failure
                        // state still runs.
                        super.onManagerConnected(state);
                    } break;
                }
            }
        };

        if (!OpenCVLoader.initDebug()) {
            OpenCVLoader.initAsync("3.0.0", context, loaderCallback);
        } else {
            loaderCallback.onManagerConnected(BaseLoaderCallback.SUCCESS);
        }
    }
}
