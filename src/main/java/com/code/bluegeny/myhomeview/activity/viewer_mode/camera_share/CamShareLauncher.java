package com.code.bluegeny.myhomeview.activity.viewer_mode.camera_share;

import android.app.Activity;
import android.content.Intent;

import com.code.bluegeny.myhomeview.MainActivity;

/**
 * Opens a camera shared by a scanned QR code: back to the main screen (the device list), with the
 * code as the extra "CAMSHARE_CODE".
 */
public class CamShareLauncher {
    public static final String EXTRA_CODE = "CAMSHARE_CODE";

    public static class Starter {
        public static void start(Activity activity, String code) {
            Intent intent = new Intent(activity, MainActivity.class);
            intent.putExtra(EXTRA_CODE, code);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            activity.startActivity(intent);
        }
    }
}
