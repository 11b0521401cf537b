package adlistener;

/** What a screen hears of a full-screen ad it asked to show. */
public interface AdCallback {
    /** The ad closed (true) or none could be shown (false); the screen goes on either way. */
    void onAdClosed(boolean closed);

    void onAdShown();

    void onAdFailed();
}
