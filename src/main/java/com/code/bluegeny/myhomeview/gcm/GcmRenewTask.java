/*
 * Resets this app's Google instance ID off the main thread, then starts RegistrationIntentService.
 * doInBackground deletes the ID, and onPostExecute runs afterwards on the main thread and calls
 * startRegistrationService. The service therefore starts only after the delete attempt has
 * finished. It starts whether the delete succeeded or threw an IOException, which is logged and
 * recorded.
 */
package com.code.bluegeny.myhomeview.gcm;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.code.bluegeny.myhomeview.firebase.CrashReporter;
import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

public class GcmRenewTask extends AsyncTask<Void, Void, Void> {
    /**
     * Used both to look up the InstanceID and to start the service, so it must stay valid until
     * onPostExecute runs.
     */
    private Context context;

    public GcmRenewTask(Context context) {
        this.context = context;
    }
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    protected void onPostExecute(Void result) {
        startRegistrationService(result);
    }

    protected void startRegistrationService(Void result) {
        super.onPostExecute(result);
        Intent intent = new Intent(context, RegistrationIntentService.class);
        context.startService(intent);
    }

    protected Void doInBackground(Void... params) {
        // Drop the current instance ID so a new token is registered afterwards
        InstanceID instanceID = InstanceID.getInstance(context);
        try {
            instanceID.deleteInstanceID();

        } catch (IOException e) {
            CrashReporter.logField("GCM RENEW", "GCM RENEW() Exception=" + e.getMessage());
            CrashReporter.recordException(e);
        }
        return null;
    }
}
