/*
 * Runs on the UI thread to start the flipper held by its AdVisibilityHandler with that handler's
 * ad item and channel info.
 */
package com.code.bluegeny.myhomeview.activity_new_cctv;

class DeferredStartRunnable implements Runnable {
    final AdVisibilityHandler visibilityHandler;

    DeferredStartRunnable(AdVisibilityHandler visibilityHandler){
        this.visibilityHandler = visibilityHandler;
    }

    @Override
    public void run(){
        visibilityHandler.flipper.startWith(visibilityHandler.adItem,visibilityHandler.channelInfo);
    }
}
