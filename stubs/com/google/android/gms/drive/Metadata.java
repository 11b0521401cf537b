// Stand-in for the Google Drive Android API (com.google.android.gms.drive.Metadata).
package com.google.android.gms.drive;

public class Metadata {
    private final DriveId id;
    private final String title;

    Metadata(DriveId id, String title) {
        this.id = id;
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public DriveId getDriveId() {
        return id;
    }
}
