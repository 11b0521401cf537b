/*
 * Handles two things: connecting this device to a remote camera peer through EzRtcManager, and
 * sending a share deep link through the system chooser. connectDevice reads the device name from
 * preferences and starts the connection. It then registers a callback that closes the progress UI,
 * records the last connect date in UserDatabase and opens the camera view. Only after that does it
 * start the CCTV session as a signed-in, non-sharing peer. The constructor context must be a
 * MainActivity, because the callback casts it.
 */
package com.code.bluegeny.myhomeview.connect;

import android.content.Context;
import android.content.Intent;

import com.code.bluegeny.myhomeview.MainActivity;
import com.code.bluegeny.myhomeview.R;
import com.code.bluegeny.myhomeview.ezRTC.EzRtcManager;
import com.code.bluegeny.myhomeview.firebase.AppPrefs;
import com.code.bluegeny.myhomeview.firebase.DeviceUtils;
import com.code.bluegeny.myhomeview.firebase.database.UserDatabase;
import com.code.bluegeny.myhomeview.share.DeepLinkBuilder;

/*
    Responsible for share between devices
 */
public class ShareController
{
    private static String TAG = "GN_Share_D";
    private EzRtcManager connection;
    private Context context;

    public ShareController(Context context) {
        this.context = context;
        // Each controller creates its own EzRtcManager here.
        if ( connection == null) {
            connection = new EzRtcManager();
        }
    }

    public void connectDevice(final String localPeerId,
                              final String appIndex,
                              final String appPubIP,
                              final String password,
                              String appCategory,
                              final String fromUserId)
    {
        // DeviceUtils.getDeviceName() is passed as the default for when no name has been saved.
        String devname = new AppPrefs(context).
                getString("device_name", DeviceUtils.getDeviceName());

        connection.startConnect(fromUserId, context, null);
        // The callback is registered before StartConnectCctv, so it is in place when the session
        // reports a connection.
        connection.setConnectedCallback(new EzRtcManager.OnConnected() {
            @Override
            public void onConnected() {
                connection.closeConnectProgress(context);

                String userId1 = new AppPrefs(context).getUserIdOrExit();
                new UserDatabase().setLastConnectDate(context, userId1, appPubIP,
                        DeviceUtils.getDateTimeDotted() );
                ((MainActivity)context).openCctvView(fromUserId);
            }
        });
        // These flags tell the session that this side is signed in and is the viewer, not the
        // sharer.
        boolean isSignin = true;
        boolean isSharer = false;
        connection.StartConnectCctv(localPeerId, context,isSignin,appIndex,password,
                                    appPubIP,appCategory,devname,isSharer);
    }

    public void shareLink(String id,
                          String name,
                          String cat,
                          String shareTitle)
    {
        // Builds a plain-text SEND intent. The subject comes from a string resource and the body
        // is the deep link, and the user picks the target app from a chooser titled shareTitle.
        Intent share = new Intent(android.content.Intent.ACTION_SEND);
        share.setType("text/plain");
        share.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        share.putExtra(Intent.EXTRA_SUBJECT,
                context.getString(R.string.share_link_connect_content));

        DeepLinkBuilder builder = new DeepLinkBuilder();
        // The builder takes cat before name, which is the reverse of this method's parameter
        // order.
        String contents = builder.buildShareConnectLink(context,
                                            id,
                                            cat,
                                            name);

        share.putExtra(Intent.EXTRA_TEXT, contents);
        context.startActivity(Intent.createChooser(share, shareTitle));
    }
}
