/*
 * Builds a push message for one recipient and sends it off the main thread, trying up to three
 * routes in order. Callers set the fields through the chained setters before execute.
 * doInBackground posts to the gcm-http endpoint, falls back to the android.googleapis endpoint if
 * that gave no body, and finally hands off to the app's web server. Each route builds the same
 * JSON from the shared fields: "to" is the recipient token, "priority" is high, and "data" holds
 * the fields under PayloadKeys names. The result string reaches handleResult on the main thread,
 * which subclasses can override.
 */
package com.code.bluegeny.myhomeview.gcm;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Base64;

import com.code.bluegeny.myhomeview.WebPOST.PostRequestTask;
import com.code.bluegeny.myhomeview.WebPOST.URLhelper;
import com.code.bluegeny.myhomeview.firebase.AppPrefs;
import com.code.bluegeny.myhomeview.firebase.CrashReporter;
import com.code.bluegeny.myhomeview.firebase.TokenFetcher;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class GcmSendTask extends AsyncTask {

    //RecipientToken, SenderId, UID
    private String recipientToken;
    private String senderId;
    private String uid;
    private String devicePin;
    private String deviceName;
    private String message;
    /**
     * Defaults to false, so a message is not a share unless setShare(true) is called.
     */
    private boolean isShare =  false;
    private String apiKey;

    private Context context;

    public GcmSendTask(Context context) {
        this.context = context;

        // Decoded once per task and sent as the "key=" Authorization header on both HTTP routes.
        apiKey = new String(Base64.decode(URLhelper.GcmAPIKey(), Base64.DEFAULT));

        isShare =  false;
    }

    /**
     * Each setter returns this, so a send reads as new
     * GcmSendTask(ctx).setTargets(...).setMessage(...).execute().
     */
    public GcmSendTask setTargets(String recipientToken, String senderId, String uid, String devicePin) {
        this.recipientToken = recipientToken;
        this.senderId = senderId;
        this.uid = uid;
        this.devicePin = devicePin;
        return this;
    }

    /**
     * Optional: while deviceName is null, the routes leave its key out of the data object
     * entirely.
     */
    public GcmSendTask setDeviceName(String deviceName) {
        this.deviceName = deviceName;
        return this;
    }

    public GcmSendTask setShare(boolean bShare) {
        isShare = bShare;
        return this;
    }

    public GcmSendTask setMessage(String message) {
        this.message = message;
        return this;
    }

    /**
     * The params are not read; everything comes from the fields set before execute.
     */
    protected Object doInBackground(Object[] params) {

        String result = null;

        //first, try the GCM HTTP endpoints, then fall back to the web server

        result =  sendViaGoogleHttp();
        // A null result means the route failed: a JSON error, a connection error, or an HTTP error
        // status, which makes getInputStream throw into the catch.
        if (result == null) {
            result = sendViaAndroidHttp();
            if (result == null) {
                sendViaWebServer();
                // The web-server route does not wait for its own outcome, so the task reports the
                // fixed "N/A" marker instead of a response body.
                result = "N/A";
            }
        }

        return result;
    }

    private String sendViaGoogleHttp() {
        String result_string = null;

        JSONObject json;
        try {
            json = new JSONObject();
            JSONObject data = new JSONObject();

            data.put(PayloadKeys.messageKey, message);
            data.put(PayloadKeys.senderIdKey, senderId);
            data.put(PayloadKeys.uidKey, uid);
            data.put(PayloadKeys.devicePinKey, devicePin);
            data.put(PayloadKeys.isShareKey, isShare);
            if (deviceName != null) {
                data.put(PayloadKeys.deviceNameKey, deviceName);
            }


            // The recipient is addressed by its registration token, and "data" carries the app
            // fields for the receiving handler to read.
            json.put("to", recipientToken);
            json.put("priority", "high");
            json.put("data", data);

            HttpURLConnection urlConnection = null;
            String data_to_send = json.toString();
            try {

                URL url = new URL("https://gcm-http.googleapis.com/gcm/send");
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestProperty("Authorization", "key=" + apiKey);
                urlConnection.setRequestProperty("Content-Type", "application/json");
                urlConnection.setRequestMethod("POST");

                // Must be set before getOutputStream so the connection sends the JSON as the
                // request body.
                urlConnection.setDoOutput(true);

                OutputStream out = urlConnection.getOutputStream();
                // Write the output stream
                out.write(data_to_send.getBytes("UTF-8"));
                // The body is closed before the response is read, which completes the request.
                out.close();

                InputStream in = urlConnection.getInputStream();
                // Any response body counts as success and stops the fallback chain, even one that
                // reports per-message errors inside it.
                result_string = IOUtils.toString(in);

            } catch (Exception exc) {
                CrashReporter.recordException(exc);
            } finally {
                // Runs on both success and failure, so each attempt releases its connection before
                // the next route is tried.
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }

        } catch (JSONException err) {
            CrashReporter.recordException(err);
        }

        return result_string;
    }

    /**
     * Same request as sendViaGoogleHttp, differing only in the endpoint URL; it is tried only when
     * the first route returned null.
     */
    private String sendViaAndroidHttp() {
        String result_string = null;

        JSONObject json;
        try {
            json = new JSONObject();
            JSONObject data = new JSONObject();

            data.put(PayloadKeys.messageKey, message);
            data.put(PayloadKeys.senderIdKey, senderId);
            data.put(PayloadKeys.uidKey, uid);
            data.put(PayloadKeys.devicePinKey, devicePin);
            data.put(PayloadKeys.isShareKey, isShare);
            if (deviceName != null) {
                data.put(PayloadKeys.deviceNameKey, deviceName);
            }


            json.put("to", recipientToken);
            json.put("priority", "high");
            json.put("data", data);

            HttpURLConnection urlConnection = null;
            String data_to_send = json.toString();
            try {

                URL url = new URL("https://android.googleapis.com/gcm/send");
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestProperty("Authorization", "key=" + apiKey);
                urlConnection.setRequestProperty("Content-Type", "application/json");
                urlConnection.setRequestMethod("POST");

                urlConnection.setDoOutput(true);

                OutputStream out = urlConnection.getOutputStream();
                // Write the output stream
                out.write(data_to_send.getBytes("UTF-8"));
                out.close();

                InputStream in = urlConnection.getInputStream();
                result_string = IOUtils.toString(in);

            } catch (Exception exc) {
                CrashReporter.recordException(exc);
            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }

        } catch (JSONException err) {
            CrashReporter.recordException(err);
        }

        return  result_string;
    }

    /**
     * Last resort: wraps the same JSON in a form-style query and posts it to the app's server
     * through PostRequestTask.
     */
    private void sendViaWebServer() {
        JSONObject json;
        try {
            json = new JSONObject();
            JSONObject data = new JSONObject();

            data.put(PayloadKeys.messageKey, message);
            data.put(PayloadKeys.senderIdKey, senderId);
            data.put(PayloadKeys.uidKey, uid);
            data.put(PayloadKeys.devicePinKey, devicePin);
            data.put(PayloadKeys.isShareKey, isShare);
            if (deviceName != null) {
                data.put(PayloadKeys.deviceNameKey, deviceName);
            }


            json.put("to", recipientToken);
            json.put("priority", "high");
            json.put("data", data);

            //웹서버가 token를 붙혀야 함
            //mIDToken를 얻어와야한다..

            TokenFetcher fetcher = new TokenFetcher();
            // The token arrives through an asynchronous callback, so the post happens later, after
            // doInBackground has already returned "N/A".
            fetcher.fetchToken(new TokenFetcher.TokenCallback() {
                @Override
                public void onToken(String token) {

                    String link = new String(Base64.decode(URLhelper.GCMSENDER(), Base64.DEFAULT));

                    String tokenidStr    = "tokenid=" + token;
                    String UID = "uid=" + new AppPrefs(context).getUserIdOrExit();
                    String gcmStr    = "gcmcontext=" + json.toString();

                    // Produces uid=<id>&tokenid=<token>&gcmcontext=<json>, with the JSON text
                    // concatenated as it stands.
                    String myQuery = UID + "&" + tokenidStr + "&" + gcmStr;
                    // The empty handleResult discards the server's reply.
                    PostRequestTask reqTask = new PostRequestTask(myQuery){
                        @Override
                        protected void handleResult(String result){
                        }
                    };

                    reqTask.execute(link);
                }
            });

        } catch (JSONException err) {
            CrashReporter.recordException(err);
        }
    }

    /**
     * The cast holds because doInBackground returns only Strings: a response body or "N/A".
     */
    protected void onPostExecute(Object result) {
        handleResult((String) result);
    }

    /**
     * Override hook for callers that need the send result; this version only runs the base
     * onPostExecute.
     */
    protected void handleResult(String result) {
        super.onPostExecute(result);
    }


    /**
     * Field names inside "data"; the receiving side must read the same names.
     */
    public static class PayloadKeys {
        public static String messageKey         = "message";
        public static String senderIdKey        = "senderid";
        public static String uidKey             = "uid";
        public static String isShareKey         = "is_share";
        public static String devicePinKey       = "DEVICE_PIN";
        public static String deviceNameKey      = "DEVICE_Name";
		public static String firebaseOffKey     = "FIREBASE_OFF";

    }

}
