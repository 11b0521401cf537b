/*
 * Shows a warning dialog asking whether to open the Drive app and runs the caller's onOpen only
 * when the user confirms; cancel just closes it. Each show call builds a new dialog.
 */
package dialog;

import android.app.Activity;

import cn.pedant.SweetAlert.SweetDialog;

import com.code.bluegeny.myhomeview.R;

/** Asks whether to open the Google Drive app; onOpen runs on confirm. */
public class OpenAppDialog {

    public interface OnConfirmListener {
        void onOpen();
    }

    public void show(Activity activity, final OnConfirmListener listener) {
        // A missing or finishing activity gets no dialog, so nothing is attached to a screen that
        // is going away.
        if (activity == null || activity.isFinishing()) return;
        SweetDialog dialog = new SweetDialog(activity, SweetDialog.WARNING_TYPE);
        dialog.setContentText(R.string.gd_open_app_question);
        dialog.setConfirmButton(R.string.alert_ok, new SweetDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetDialog d) {
                d.dismiss();
                listener.onOpen();
            }
        });
        dialog.setCancelButton(R.string.alert_cancle, new SweetDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetDialog d) {
                d.dismiss();
            }
        });
        dialog.show();
    }
}
