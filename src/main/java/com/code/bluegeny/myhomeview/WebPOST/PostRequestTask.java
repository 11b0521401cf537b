/*
 * Sends a form-encoded POST in the background and returns the response text. The body given to the
 * constructor is written in EUC-KR and the reply is read back as EUC-KR lines. The result, or null
 * on any failure, reaches handleResult on the UI thread, where subclasses override it to use the
 * reply.
 */
package com.code.bluegeny.myhomeview.WebPOST;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class PostRequestTask extends AsyncTask {
    @Override
    protected Object doInBackground(Object[] params) {
        return sendPost((String) params[0]); // raw execute(url) passes an Object[]
    }

    @Override
    protected void onPostExecute(Object o) {
        handleResult((String) o);
    }

    /**
     * When this is null, the request is sent with an empty body.
     */
    private String body = null;

    public PostRequestTask(String body){
        this.body = body;
    }

    @Override
    protected void onPreExecute() {
    }

    protected String sendPost(String... url) {
        HttpURLConnection con = null;
        try {

            URL u = new URL(url[0]);
            con = (HttpURLConnection) u.openConnection();
            con.setRequestMethod("POST");
            con.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
            con.setUseCaches(false);
            con.setDoInput(true);
            con.setDoOutput(true);
            con.setConnectTimeout(15000);

            con.setRequestProperty("Content-Language", "euc-kr");

            // Getting the output stream connects, so every header has to be set above this line;
            // setting one afterwards would throw.
            OutputStream os = con.getOutputStream();
            if(body != null) {
                os.write(body.getBytes("euc-kr"));
            }
            os.flush();
            os.close();
            BufferedReader br;

            // Content length is -1 when the server does not send it; fall back to the default buffer size.
            int contentLength = con.getContentLength();
            // For example, a declared length of 300 gives a 300-char reader buffer. A length of 0
            // also falls back to 8192.
            br = new BufferedReader(new InputStreamReader(con.getInputStream(), "EUC-KR"), contentLength > 0 ? contentLength : 8192);


            String line = null;
            StringBuffer page = new StringBuffer();
            while ((line = br.readLine()) != null) {
                page.append(line);
                // Line breaks come back as a trailing '\r' on each line, the same as in
                // GetRequestTask.
                page.append('\r');
            }
            br.close();
            return page.toString();

        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (con != null) con.disconnect();
        }

        return null;
    }

    protected void handleResult(String result) {
        super.onPostExecute(result);
    }
}
