// Stand-in for the Google Drive Android API (com.google.android.gms.drive.events.OnChangeListener).
package com.google.android.gms.drive.events;

public interface OnChangeListener {
    void onChange(ChangeEvent event);
}
