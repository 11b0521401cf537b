/*
 * Answers the password dialog for a scanned camera: cancelling clears scannedCode so the same code
 * can be scanned again, and success opens the share with the scanned text.
 */
package com.code.bluegeny.myhomeview.activity.viewer_mode.camera_share;

import dialog.PasswordDialog;

class PasswordPromptListener implements PasswordDialog.ResultListener {
    final ScanLookupListener lookup;
    PasswordPromptListener(ScanLookupListener lookup)
    {
        this.lookup = lookup;
    }

    @Override
    public void onCanceled()
    {
        lookup.activity.scannedCode = null;
    }

    @Override
    public void onSuccess()
    {
        lookup.activity.openCameraShare(lookup.code);
    }
}
