/*
 * Receives the share-settings lookup started by the scan activity and decides whether the scanned
 * camera opens directly or needs a password first. It reads and writes the activity's fields
 * directly, keeping the raw code for openCameraShare and the parsed info for the dialog's device
 * name. In onResult, every path opens the share except an early return when the activity is gone
 * and a non-empty password, which shows the dialog.
 */
package com.code.bluegeny.myhomeview.activity.viewer_mode.camera_share;

import com.google.firebase.database.DatabaseError;
import remote.DataListener;

import com.google.firebase.database.DataSnapshot;

import com.code.bluegeny.myhomeview.firebase.CrashReporter;

import model.SecuritySettings;

import camshare.ShareInfo;

import dialog.PasswordDialog;

/**
 * Handles the share settings lookup for a scanned code and asks for the password when one is set.
 */

class ScanLookupListener implements DataListener {
    final CamShare_QRcode_Scan_activity activity;
    final ShareInfo info;
    final String code;
    ScanLookupListener(CamShare_QRcode_Scan_activity activity, String code, ShareInfo info)
    {
        this.activity = activity;
        this.code = code;
        this.info = info;
    }

    @Override
    public void onError(DatabaseError error)
    {
        // showError checks liveness itself; the progress dialog is not dismissed here, and
        // onDestroy clears it after finish.
        CrashReporter.report(CamShare_QRcode_Scan_activity.TAG,error.toException());
        activity.showError();
        activity.finish();
    }

    @Override
    public void onResult(DataSnapshot dataSnapshot)
    {
        // Returns before touching any dialog; onDestroy then dismisses the leftover progress
        // dialog.
        if (activity.isActivityAlive() == false) return;

        activity.dismissProgress();

        // check camshare password option
        // if exist, password dialog popup
        // if safe camera connection -> camera

        if (dataSnapshot.exists())
        {
            // A missing record and a record that maps to null both mean no protection, so the
            // camera opens directly.
            SecuritySettings settings = dataSnapshot.getValue(SecuritySettings.class);

            if (settings == null)
            {
                activity.openCameraShare(code);
            }
            else
            {
                if (settings.password_enabled == true)
                {
                    String requestPassword = settings.password_code;

                    // An enabled password with a null or empty code is treated like no password,
                    // for example password_enabled true with password_code "" opens directly.
                    if (requestPassword == null || requestPassword.isEmpty() == true)
                    {
                        activity.openCameraShare(code);
                    }
                    else
                    {
                        if (activity.passwordDialog != null && activity.passwordDialog.isShowing() == true)
                        {
                            activity.passwordDialog.dismiss();
                        }
                        activity.passwordDialog = null;

                        // Any earlier dialog is dismissed first so only one is shown; the new one
                        // gets the expected code and reports back through PasswordPromptListener.
                        activity.passwordDialog = new PasswordDialog(activity, info.deviceName, settings.password_code);
                        activity.passwordDialog.show(new PasswordPromptListener(this));
                    }
                }
                else // no password option
                {

                    activity.openCameraShare(code);
                }
            }

        }
        else
        {

            activity.openCameraShare(code);

        }

    }
}
