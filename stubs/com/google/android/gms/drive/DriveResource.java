// Stand-in for the Google Drive Android API (com.google.android.gms.drive.DriveResource): a file or
// folder of the local Drive stand-in.
package com.google.android.gms.drive;

public class DriveResource {
    private final DriveId id;

    DriveResource(DriveId id) {
        this.id = id;
    }

    public DriveId getDriveId() {
        return id;
    }
}
