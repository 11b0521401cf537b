// Stand-in for the Google Drive Android API (com.google.android.gms.drive.events.ListenerToken).
package com.google.android.gms.drive.events;

public class ListenerToken {
}
