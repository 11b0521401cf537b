/*
 * Keeps a single result callback that notifyResult invokes at most once and then clears.
 * setCallback replaces any callback not yet delivered, and subclasses call notifyResult when their
 * work completes.
 */
package com.code.bluegeny.myhomeview.snapshot;

public class SaveCallbackHolder {
    private ResultCallback callback;

    public interface ResultCallback {
        void onResult(boolean z);
    }

    protected void notifyResult(boolean result) {
        if (this.callback != null) {
            this.callback.onResult(result);
            this.callback = null;
        }
    }

    public void setCallback(ResultCallback callback) {
        this.callback = callback;
    }
}
