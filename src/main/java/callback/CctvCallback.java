package callback;

/**
 * Hears a live view of one of the user's own cameras that MainActivity_Flipper opens: started,
 * connected, its data channel closed, and finished (successful or not).
 */
public interface CctvCallback {
    void onStarted();

    void onConnected();

    void onClosed();

    void onFinished(boolean success);
}
