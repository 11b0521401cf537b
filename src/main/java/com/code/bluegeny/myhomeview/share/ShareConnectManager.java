/*
 * Turns stored share-link data into a connection attempt. checkShareLink reads the branch_data
 * preference and hands it to parseShareLink. That method accepts only JSON whose command is
 * user_share_connect and whose macaddress differs from this device's Android id. Accepted data
 * opens a PIN dialog, and the PIN entered there is passed with the link's values to
 * ShareController.connectDevice. Rejections that reach notifyFailure show the one shared warning
 * dialog, with a message chosen by the kind of rejection. The listener is kept in a field and
 * cleared after its first call, so each parse reports at most once.
 */
package com.code.bluegeny.myhomeview.share;

import android.app.Activity;

import com.code.bluegeny.myhomeview.R;
import com.code.bluegeny.myhomeview.connect.ShareController;
import com.code.bluegeny.myhomeview.dialog2.PinInputDialog2;
import com.code.bluegeny.myhomeview.dialog2.ShareWarningDialog;
import com.code.bluegeny.myhomeview.firebase.AppPrefs;
import com.code.bluegeny.myhomeview.firebase.CrashReporter;
import com.code.bluegeny.myhomeview.firebase.DeviceUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareConnectManager {
    private String TAG = "GN_Br_ShareDv_Conn";

    /**
     * Each callback checks isFinishing and isDestroyed before using it, because showing a dialog
     * on a finished activity fails.
     */
    private Activity activity;
    /**
     * Created once in the constructor and reused for every warning; only its message changes
     * between shows.
     */
    private ShareWarningDialog statusDialog;
    /**
     * Kept across calls so that a PIN dialog already on screen is not replaced.
     */
    private PinInputDialog2 dialog;
    private ShareConnectListener listener;

    /**
     * Loaded once from resources. appDiffMessage is used when macaddress is missing, sameIdMessage
     * when it equals this device's id, and genericMessage for absent, malformed or command-less
     * data.
     */
    private String appDiffMessage, sameIdMessage, genericMessage;


    public ShareConnectManager(Activity activity) {
        this.activity = activity;
        this.statusDialog = new ShareWarningDialog(activity);

        appDiffMessage = activity.getString(R.string.shareconnect_warning_msg_appdiff);
        sameIdMessage = activity.getString(R.string.shareconnect_warning_msg_sameid);
        genericMessage = activity.getString(R.string.shareconnect_warning_msg);
    }


    /**
     * With no stored data, statusDialog is shown without setMessage being called. Otherwise the
     * anonymous listener below handles the parse result.
     */
    public void checkShareLink() {
        String sBranchData = new AppPrefs(activity).getString("branch_data", null);

        if (sBranchData != null) {
            parseShareLink(sBranchData, new ShareConnectListener() {
                @Override
                public void onShareRequest(final String userName, final String email, final String macAddress, final String gcmId, final String deviceName) {
                    // Verify that the host Activity is still active before it is accessed
                    if (activity.isFinishing() || activity.isDestroyed()) {
                        return;
                    }

                    // Open / display the pin input dialog
                    if (null == dialog || !dialog.getDialog().isShowing()) {
                        dialog = new PinInputDialog2(activity, userName, email);
                    }

                    if (!dialog.getDialog().isShowing()) {
                        dialog.setListener(new PinInputDialog2.PinCallback() {
                            @Override
                            public void onPinEntered(final String pin) {
                                String uid = new AppPrefs(activity).getUserIdOrExit();
                                String androidId = DeviceUtils.getAndroidId(activity);

                                // Pass the entered pin with both device ids to the connect request
                                new ShareController(activity).connectDevice(pin, uid, macAddress, androidId, gcmId, deviceName);
                            }
                        });

                        dialog.show();
                    }
                }

                @Override
                public void onError(String message) {
                    // Verify that the host Activity is still active before it is accessed
                    if (activity.isFinishing() || activity.isDestroyed()) {
                        return;
                    }

                    if (statusDialog != null) {
                        statusDialog.setMessage(message);
                        statusDialog.show();
                    }
                }
            });
        } else {
            // Verify that the host Activity is still active before it is accessed
            if (activity.isFinishing() || activity.isDestroyed()) {
                return;
            }

            if (statusDialog != null) {
                statusDialog.show();
            }
        }
    }


    /** The PIN prompt of the link, once shown (MainActivity.getCurrentDialog). */
    public cn.pedant.SweetAlert.SweetDialog getPinDialog() {
        // Null until the first accepted share request. After that it returns the most recently
        // built dialog, whether or not it is showing.
        return dialog == null ? null : dialog.getDialog();
    }

    public interface ShareConnectListener {
        void onShareRequest(String userName, String email, String macAddress, String gcmId, String deviceName);

        void onError(String message);
    }

    /**
     * Calls and clears the stored listener, so any later notify in the same parse does nothing.
     */
    private void notifyFailure(String message) {
        if (listener != null) {
            listener.onError(message);
            listener = null;
        }
    }

    /**
     * Only macaddress is required; gcmid, device_name, email and user_name are passed on as null
     * when absent. A command value other than user_share_connect calls neither callback and leaves
     * the listener stored.
     */
    private void parseShareLink(String data, ShareConnectListener listener) {
        CrashReporter.logField(TAG, "New_Check_Share_Link()");

        this.listener = listener;

        if (null != data) {
            try {
                JSONObject rootObj = new JSONObject(data);


                if (rootObj.has("command")) {
                    if (rootObj.getString("command").equals("user_share_connect")) {

                        // parsing share info
                        String macaddress = null, gcmid = null, device_name = null, email = null, user_name = null;

                        if (rootObj.has("macaddress")) {
                            macaddress = rootObj.getString("macaddress");
                        }

                        if (rootObj.has("gcmid")) {
                            gcmid = rootObj.getString("gcmid");
                        }

                        if (rootObj.has("device_name")) {
                            device_name = rootObj.getString("device_name");
                        }

                        if (rootObj.has("email")) {
                            email = rootObj.getString("email");
                        }

                        if (rootObj.has("user_name")) {
                            user_name = rootObj.getString("user_name");
                        }

                        String androidId = DeviceUtils.getAndroidId(activity);


                        // Reject links without a device id or pointing at this device


                        if (macaddress == null) {
                            notifyFailure(appDiffMessage);

                        } else if (macaddress.equals(androidId)) {
                            notifyFailure(sameIdMessage);
                        } else {
                            if (this.listener != null) {
                                this.listener.onShareRequest(user_name, email, macaddress, gcmid, device_name);
                                this.listener = null;
                            }
                        }

                    }
                } else {
                    notifyFailure(genericMessage);
                }
            } catch (JSONException e) {
                // Malformed JSON and wrong value types both end here and map to genericMessage.
                notifyFailure(genericMessage);
                CrashReporter.recordException(e);
            }
        } else {
            notifyFailure(genericMessage);
        }
    }
}
