/*
 * Receiver for a task's outcome: a failure message, a final count, or progress counts.
 */
package com.code.bluegeny.myhomeview.ads;

public interface ResultCallback {
    void onFailure(String message);
    void onResult(int count);
    void onProgress(int count);
}
