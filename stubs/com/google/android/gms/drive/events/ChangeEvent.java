// Stand-in for the Google Drive Android API (com.google.android.gms.drive.events.ChangeEvent).
package com.google.android.gms.drive.events;

import com.google.android.gms.drive.DriveId;

public class ChangeEvent {
    private final DriveId id;

    public ChangeEvent(DriveId id) {
        this.id = id;
    }

    public DriveId getDriveId() {
        return id;
    }
}
