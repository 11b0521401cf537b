package connection;

/**
 * The listeners of a live-view connection (cctv.CctvViewFragment): the connection is up, and its
 * data channel closed.
 */
public class ConnectionListeners {

    public interface ConnectedListener {
        void onConnected();
    }

    public interface CloseChannelListener {
        void onCloseChannel();
    }
}
