/*
 * Fetches the text body of a URL off the main thread. execute(url) runs fetchText in the
 * background, and its string, or null on any failure, is passed to handleResult on the UI thread,
 * which subclasses override to use it.
 */
package com.code.bluegeny.myhomeview.WebPOST;

import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class GetRequestTask extends AsyncTask {
    @Override
    protected Object doInBackground(Object[] params) {
        return fetchText((String) params[0]); // raw execute(url) passes an Object[]
    }

    @Override
    protected void onPostExecute(Object o) {
        handleResult((String) o);
    }

    /**
     * Only url[0] is read. A bad URL, a failed connection, a timeout or an error status (which
     * makes getInputStream throw) is printed and yields null.
     */
    protected String fetchText(String... url) {
        HttpURLConnection con = null;
        try {

            URL u = new URL(url[0]);
            con = (HttpURLConnection) u.openConnection();
            con.setRequestProperty("Content-Type","application/json");
            con.setUseCaches(false);
            con.setReadTimeout(10000);
            con.setConnectTimeout(15000);
            con.connect();

            BufferedInputStream in = new BufferedInputStream(con.getInputStream());
            BufferedReader r = new BufferedReader(new InputStreamReader(in));
            StringBuffer jsonData = new StringBuffer();
            String in_line;
            while ((in_line = r.readLine()) != null) {
                jsonData.append(in_line);
                // Each line ends in '\r' instead of its original terminator, so a body "a\nb"
                // comes back as "a\rb\r".
                jsonData.append('\r');
            }
            r.close();
            return jsonData.toString();

        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (con != null) con.disconnect();
        }

        return null;
    }

    /**
     * By default this only calls AsyncTask's empty onPostExecute, so the result is dropped unless
     * a subclass overrides it.
     */
    protected void handleResult(String result) {
        super.onPostExecute(result);
    }
}
