package com.code.bluegeny.myhomeview.custom_class;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

/**
 * ProgressDialog with the ability to have an 'auto-timeout' feature
 * to automatically dismiss after a certain period of time.
 */
public class TimedProgressDialog extends ProgressDialog {
    /** call back to call self after timeout */
    public interface TimeoutCallback {
        public void onTimeout();
    }

    /** scheduler */
    private Handler handler;

    private boolean autoDismiss = false;
    private int timeoutMillis = -1;
    private String message = null;

    private Context context;
    private TimeoutCallback timeoutCallback;

    /** Constructor, does nothing special. */
    public TimedProgressDialog(Context context) {
        super(context);
        this.context = context;
        autoDismiss = false;
        message = null;
        timeoutMillis = -1;
    }

    private void invokeTimeout() {
        if (timeoutCallback != null) {
            timeoutCallback.onTimeout();
            timeoutCallback = null;
        }
    }

    /**
     * Schedules the dialog to autodismiss after a certain period of time.
     *
     * @param timeoutMillis Time in milliseconds to timeout after.
     */
    public void scheduleTimeout(int timeoutMillis, TimeoutCallback callback) {
        this.autoDismiss = true;
        this.timeoutMillis = timeoutMillis;
        this.message = null;
        timeoutCallback = callback;
    }

    @SuppressWarnings("deprecation")
    @Override
    public void show() {
        if (autoDismiss) {
            handler = null;
            handler = new Handler();

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Show message first, if one exists
                    if (message != null) {
                        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                    }
                    // Dismiss the dialog if one is shown
                    if (isShowing()) {
                        dismiss();
                    }
                    // Notify
                    if (timeoutCallback != null) {
                        invokeTimeout();
                    }
                }
            }, timeoutMillis);
        }

        // Continue with showing dialog
        super.show();
    }

    /**
     * Dismiss the dialog.
     */
    @Override
    public void dismiss() {
        // Cancel any scheduled timeouts.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }

        super.dismiss();
    }

    public void setTimeout(int timeoutMillis, TimeoutCallback callback) {
        scheduleTimeout(timeoutMillis, callback);
    }
}
