package callback;

/**
 * Hears a live view of a camera shared with the user (MainActivity_Flipper.connectCctvInternal):
 * connected, its data channel closed, and finished (successful or not).
 */
public interface CctvViewCallback {
    void onConnected();

    void onClosed();

    void onFinished(boolean success);
}
