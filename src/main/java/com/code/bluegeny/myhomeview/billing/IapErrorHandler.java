/*
 * Reports a billing error to CrashReporter and then shows it in a modal dialog. With an exception,
 * the message is logged and the exception is recorded. Without one, only a trace with the message
 * is reported.
 */
package com.code.bluegeny.myhomeview.billing;

import android.app.AlertDialog;
import android.content.Context;

import com.code.bluegeny.myhomeview.firebase.CrashReporter;
import com.code.bluegeny.myhomeview.localization.LocaleText;

public class IapErrorHandler {
    private static String logTag = "GN_GoogleIAP";

    /**
     * 에러상황에 대한 공통 핸들러
     */
    public static void showError(Context context, String error, Exception e) {
        // 1. 예외 발생의 경우 예외처리 보고
        if (e != null) {
            CrashReporter.logJson(logTag, "Error:", error);
            CrashReporter.recordException(e);
        }
        // 2. 예외 코드의 경우 예외처리 보고
        else {
            CrashReporter.reportPairTrace(logTag, "Error:", error);
        }

        // 3. Dialog (OK button)
        showDialog(context, "Error: " + error);
    }

    /**
     * Dialog OK button popup
     */
    private static void showDialog(Context context, String text) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(text);
        // The neutral button has no listener, so tapping it only dismisses the dialog. The builder
        // needs a context that can host a window, such as an Activity.
        builder.setNeutralButton(LocaleText.chooseByLanguage(context, "확인", "OK"), null);
        builder.create().show();
    }
}
