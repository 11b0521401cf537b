package cctv;

import android.app.Activity;
import android.content.Intent;

import com.code.bluegeny.myhomeview.activity.CCTV_view_Activity;
import com.code.bluegeny.myhomeview.firebase.CrashReporter;

import connection.ConnectionListeners;

/**
 * MainActivity_Flipper's live view: it opens the app's live-view screen (CCTV_view_Activity) for a
 * camera and follows it for the main screen, which flips to its CCTV page while the view is on.
 * Connected is told when the live-view screen is opened; back, or the screen's end, closes it.
 */
public class CctvViewFragment {
    private static final String TAG = "GN_CctvViewFragment";

    private final Activity activity;
    private ConnectionListeners.ConnectedListener connectedListener;
    private ConnectionListeners.CloseChannelListener closeChannelListener;
    private CctvViewHelper.CctvCloseListener closeListener;
    private boolean connected = false;
    private boolean paused = false;

    public CctvViewFragment(Activity activity) {
        this.activity = activity;
    }

    /** Opens the live view of one of the user's own cameras. */
    public void connect(CctvConnectInfo info, ConnectionListeners.ConnectedListener connectedListener,
                        ConnectionListeners.CloseChannelListener closeChannelListener,
                        CctvViewHelper.CctvCloseListener closeListener) {
        open(info, connectedListener, closeChannelListener, closeListener);
    }

    /** Opens the live view of a camera shared with the user. */
    public void connectShared(CctvConnectInfo info, ConnectionListeners.ConnectedListener connectedListener,
                              ConnectionListeners.CloseChannelListener closeChannelListener,
                              CctvViewHelper.CctvCloseListener closeListener) {
        open(info, connectedListener, closeChannelListener, closeListener);
    }

    private void open(CctvConnectInfo info, ConnectionListeners.ConnectedListener connectedListener,
                      ConnectionListeners.CloseChannelListener closeChannelListener,
                      CctvViewHelper.CctvCloseListener closeListener) {
        this.connectedListener = connectedListener;
        this.closeChannelListener = closeChannelListener;
        this.closeListener = closeListener;
        CrashReporter.logField(TAG, "connect " + info.macAddress);
        Intent intent = new Intent(activity, CCTV_view_Activity.class);
        intent.putExtra(CCTV_view_Activity.Keys.DEVICE_NAME_EXTRA, info.macAddress);
        activity.startActivity(intent);
        connected = true;
        paused = false;
        this.connectedListener.onConnected();
    }

    /** Back on the CCTV page ends the live view. */
    public void handleBack() {
        close(connected);
    }

    private void close(boolean success) {
        boolean wasConnected = connected;
        connected = false;
        if (wasConnected && closeChannelListener != null) closeChannelListener.onCloseChannel();
        if (closeListener != null) closeListener.onClose(success);
        connectedListener = null;
        closeChannelListener = null;
        closeListener = null;
    }

    public void pauseStream() {
        paused = true;
    }

    /** The main screen came back: a view whose screen has ended is closed. */
    public void onResumeView() {
        paused = false;
        if (connected && !CctvViewHelper.isCctvRunning()) close(true);
    }

    public void onStopView() {
        paused = true;
    }

    public void onPauseView() {
        paused = true;
    }

    /** The live view runs in its own screen (CCTV_view_Activity): the main screen's picture-in-picture changes nothing here. */
    public void onPictureInPicture(boolean inPictureInPicture) {
    }

    /** A connected view that is not paused yet. */
    public boolean needsPause() {
        return connected && !paused;
    }
}
