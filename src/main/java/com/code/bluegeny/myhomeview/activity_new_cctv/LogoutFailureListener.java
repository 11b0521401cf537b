/*
 * Second failure listener on the remote logout. It records the exception as a warning and, only
 * while the flipper is active, shows a short data-call error toast, alongside LogoutErrorListener,
 * which closes the dialog and the activity.
 */
package com.code.bluegeny.myhomeview.activity_new_cctv;

import android.widget.Toast;

import androidx.annotation.NonNull;

import com.code.bluegeny.myhomeview.R;
import com.google.android.gms.tasks.OnFailureListener;

import m4.CrashReporter;

class LogoutFailureListener implements OnFailureListener {
    final LogoutClickListener clickListener;

    LogoutFailureListener(LogoutClickListener clickListener){
        this.clickListener = clickListener;
    }

    @Override
    public void onFailure(@NonNull Exception e) {
        CrashReporter.logWarning("GN_MainActivity_flip",e);

        if(clickListener.flipper.isActive()) {
            Toast.makeText(clickListener.flipper, R.string.error_call_data, Toast.LENGTH_SHORT).show();
        }
    }
}
