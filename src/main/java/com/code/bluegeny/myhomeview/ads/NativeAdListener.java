/*
 * Receiver for an ad loader's outcomes. FacebookNativeAd calls onError, onLoaded and onClicked
 * with reason codes.
 */
package com.code.bluegeny.myhomeview.ads;

public interface NativeAdListener {
    void onClose();
    void onStatus(int reason);
    void onError(int reason, String message);
    void onReset();
    void onLoaded(int reason);
    void onClicked(int reason);
}
