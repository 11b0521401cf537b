/*
 * Checks and requests runtime permissions for the splash screen. hasPermissions reports whether
 * every given permission is granted. requestPermissions gathers the missing ones, explains the
 * need in a confirm dialog, and on OK asks the system for them with request code 1134. The answer
 * arrives in Splash_Activity.onRequestPermissionsResult, while choosing Cancel shows a toast and
 * closes the splash screen. Before API 23 every permission counts as granted and nothing is
 * requested.
 */
package com.code.bluegeny.myhomeview;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import androidx.core.content.ContextCompat;
import android.util.Log;
import android.widget.Toast;

import com.code.bluegeny.myhomeview.localization.LocaleText;

import java.util.ArrayList;
import java.util.List;

public class PermissionRequester {

    private static String tag = "GN_Permission_Req";

    private Context context;

    private Splash_Activity splashActivity;

    /**
     * The context must be a Splash_Activity, or this cast throws ClassCastException. The activity
     * is needed both to request permissions and to finish.
     */
    public PermissionRequester(Context context) {
        this.context = context;
        this.splashActivity = (Splash_Activity)this.context;
    }

    /**
     * 모든 권한 정보를 전달받아 건건이 권한여부 조회한 뒤 전체 통과 하면 true 리턴
     */
    public boolean hasPermissions(String[] requiredPermissions) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean requiredPermissionsGranted = true;
            // Stops at the first permission that is not granted, since one is enough to fail. An
            // empty array counts as all granted.
            for (int i = 0; i < requiredPermissions.length; i++) {
                int checkPermission =  ContextCompat.checkSelfPermission(context, requiredPermissions[i]);
                if (checkPermission != PackageManager.PERMISSION_GRANTED) {
                    requiredPermissionsGranted = false;
                    break;
                }
            }
            if (requiredPermissionsGranted) {
                return true;
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    /**
     * 허용되지 않은 요구 권한들을 모아 두었다가 확인 후 권한 허용 요청
     */
    public void requestPermissions(String[] requiredPermissions) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            final List<String> requirePermissionList = new ArrayList<>();

            // Only missing permissions are collected, so the system prompt never asks again for
            // ones already granted.
            for(int i = 0; i < requiredPermissions.length; i++){
                int checkPermission = ContextCompat.checkSelfPermission(context, requiredPermissions[i]);

                if (checkPermission != PackageManager.PERMISSION_GRANTED) {
                    requirePermissionList.add(requiredPermissions[i]);
                }
            }

            // When nothing is missing, no dialog appears and the method returns silently.
            if (requirePermissionList.size() > 0) {
                try {
                    showDialog(context.getString(R.string.Permision_Request_1),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    switch (which) {
                                        case Dialog.BUTTON_POSITIVE:
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                                dialog.dismiss();

                                                // The final list is read when the button is pressed,
                                                // so it holds the permissions that were missing when
                                                // the dialog was built.
                                                String[] deniedPermissions = new String[requirePermissionList.size()];
                                                deniedPermissions = requirePermissionList.toArray(deniedPermissions);

                                                // 1134 must match the case in
                                                // Splash_Activity.onRequestPermissionsResult, which
                                                // chooses between the login screen and a snackbar.
                                                androidx.core.app.ActivityCompat.requestPermissions(splashActivity, deniedPermissions, 1134);
                                            }
                                            break;
                                        case Dialog.BUTTON_NEGATIVE:
                                            // Declining ends the start-up flow. The toast text is
                                            // whichever of the Korean or English message
                                            // LocaleText picks, and then the splash screen
                                            // finishes.
                                            Toast.makeText
                                                    (
                                                            context,
                                                            LocaleText.chooseByLanguage(context, "SeeCiTV 기능을 모두 사용하기 위해서는 권한 설정이 필요합니다.", "You need to grant permission to use SeeCiTV App."),
                                                            Toast.LENGTH_LONG
                                                    ).show();
                                            splashActivity.finish();
                                            break;
                                    }
                                }
                            });
                } catch (Exception e) {
                    Log.d(tag, e.getMessage());
                }
            }
        }
    }

    // 확인/취소 버튼이 같은 리스너를 쓰는 확인 다이얼로그
    private void showDialog(String message, DialogInterface.OnClickListener onClickListener) {
        // The dialog is not cancelable, so only a button closes it. Both buttons share one
        // listener, which tells them apart by the which value.
        new android.app.AlertDialog.Builder(context)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(context.getString(R.string.alert_ok), onClickListener)
                .setNegativeButton(context.getString(R.string.alert_cancle).toString(), onClickListener)
                .create()
                .show();
    }
}
