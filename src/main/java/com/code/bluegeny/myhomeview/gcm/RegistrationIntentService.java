package com.code.bluegeny.myhomeview.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Base64;

import com.code.bluegeny.myhomeview.R;
import com.code.bluegeny.myhomeview.WebPOST.URLhelper;
import com.code.bluegeny.myhomeview.firebase.AppPrefs;
import com.code.bluegeny.myhomeview.firebase.database.UserDatabase;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

public class RegistrationIntentService extends IntentService {

    // abbreviated tag name
    private static final String TAG = "GN_RegIntServi";
    private static final String[] TOPICS = {"global"};

    public RegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        try {
                // Initially this call goes out to the network to retrieve the token, subsequent calls
                // are local.
            InstanceID instanceID = InstanceID.getInstance(this);
            String senderID = new String(Base64.decode(URLhelper.GcmSenderId(), Base64.DEFAULT));

            String regId = instanceID.getToken(senderID, GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);

            //Get new token and register.
            registerToken(regId);

            // Remember that the generated token has been sent to the server.
            sharedPreferences.edit().putBoolean("sentTokenToServer", true).apply();
            // Store the registration id.
            sharedPreferences.edit().putString(getString(R.string.GCM_Register_ID), regId).apply();

        } catch (Exception e) {
            // Mark the token as not sent to the server.
            sharedPreferences.edit().putBoolean("sentTokenToServer", false).apply();
        }
    }

    private void registerToken(String token)
    {
        String uid = (new AppPrefs(this)).getUserId();

        if (uid != null) {
            (new UserDatabase()).setGcmRegId(this, uid, token);
        }
    }
}
