/*
 * Checks whether Google Play services are usable. For errors the user can resolve, it shows the
 * library's error dialog, and cancelling that dialog finishes the calling activity if it is still
 * alive.
 */
package com.code.bluegeny.myhomeview;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

public class PlayServicesChecker {

    private static String tag = "CheckPlayServices";


    public boolean checkPlayServices(final Activity activity) {

        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();

        int status = googleAPI.isGooglePlayServicesAvailable(activity);

        // Any status other than SUCCESS returns false, whether or not a dialog was shown. An
        // unresolvable error shows nothing at all.
        if (status != ConnectionResult.SUCCESS) {
            if (googleAPI.isUserResolvableError(status)) {
                // 1000 is the request code the library uses if its dialog launches a resolution
                // screen; that result goes to the activity's onActivityResult.
                final Dialog dia = googleAPI.getErrorDialog(activity, status, 1000);

                // 취소 가능하도록
                dia.setCancelable(true);
                // 빈 영역 클릭 됄 수 있도록
                dia.setCanceledOnTouchOutside(true);

                dia.setOnCancelListener(
                        new Dialog.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dialog1) {
                                // activity가 살아 있을 때에만 dialog를 닫고 종료
                                if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                                    dialog1.dismiss();
                                    activity.finish();
                                }
                            }
                        });

                // show() does not block, so false is returned while the dialog is still open.
                dia.show();
            }

            return false;
        }

        return true;
    }
}
