// Stand-in for google-http-client-android's AndroidHttp (com.google.api.client.extensions.android.http;
// that artifact is not on the class path): the "compatible transport" is the Drive REST stand-in's,
// which answers Google Drive v3 requests from the local Drive folder of the Drive stand-in.
package com.google.api.client.extensions.android.http;

import com.google.api.client.http.HttpTransport;

import standin.DriveRestTransport;

public final class AndroidHttp {
    private AndroidHttp() {}

    public static HttpTransport newCompatibleTransport() {
        return new DriveRestTransport();
    }
}
