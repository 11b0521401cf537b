/*
 * Posted by AdShowListener.onAdClosed, it connects the activity to the listener's camera with the
 * listener's callback on the UI thread.
 */
package com.code.bluegeny.myhomeview.activity.viewer_mode.main_activity;

class AdShowRunnable implements Runnable {

    final AdShowListener listener;

    AdShowRunnable(AdShowListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.flipper.connectCctvWithCallback(listener.camera, listener.callback);
    }
}
