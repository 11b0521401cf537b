/*
 * Receiver for progress reports: an integer count, an integer status and a text message.
 */
package com.code.bluegeny.myhomeview.ads;

public interface ProgressCallback {
    void onCount(int count);
    void onStatus(int status);
    void onMessage(String message);
}
