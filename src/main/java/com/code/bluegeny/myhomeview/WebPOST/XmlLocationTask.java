/*
 * Fetches an XML document from a URL in the background and fills a LocationInfo from the text of
 * elements whose names match the LocationFields keys. The object, or null on any network or parse
 * failure, goes to handleLocation on the UI thread. Parsing is a flat pull loop: a start tag
 * records the current element name, text inside it is copied to the matching field, and an end tag
 * clears the name, so nesting depth plays no part.
 */
package com.code.bluegeny.myhomeview.WebPOST;

import android.os.AsyncTask;

import com.code.bluegeny.myhomeview.a.LocationFields;
import com.code.bluegeny.myhomeview.a.LocationInfo;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class XmlLocationTask extends AsyncTask {
    @Override
    protected Object doInBackground(Object[] params) {
        return fetchLocation((String) params[0]); // raw execute(url) passes an Object[]
    }

    @Override
    protected void onPostExecute(Object o) {
        handleLocation((LocationInfo) o);
    }

    @Override
    protected void onPreExecute() {
    }

    /**
     * Only url[0] is read. Elements that never appear leave their fields null, and a name that
     * appears twice keeps the later text.
     */
    protected LocationInfo fetchLocation (String... url) {
        HttpURLConnection con = null;
        try {

            URL u = new URL(url[0]);
            con = (HttpURLConnection) u.openConnection();
            con.setRequestProperty("Content-Type","text/html");
            con.setUseCaches(false);
            con.setReadTimeout(10000);
            con.setConnectTimeout(15000);
            con.connect();


            LocationInfo loc = null;

            BufferedInputStream in = new BufferedInputStream(con.getInputStream());
            try {
                XmlPullParser xpp = XmlPullParserFactory.newInstance().newPullParser();
                xpp.setInput( new InputStreamReader( in, "UTF-8" ) );
                int eventType = xpp.getEventType();
                String currentTag = null;
                // The object is created before any event is read. A well-formed document with none
                // of the expected tags therefore still yields a non-null object with every field
                // null, and callers detect this by status being null.
                loc = new LocationInfo();

                while( eventType != XmlPullParser.END_DOCUMENT )
                {
                    String tmptext;
                    switch( eventType )
                    {
                        // For <city>Paris</city>, START_TAG sets currentTag to "city", the TEXT
                        // event copies "Paris" into loc.city, and END_TAG resets currentTag.
                        case XmlPullParser.START_TAG:
                            currentTag = xpp.getName();
                            break;
                        case XmlPullParser.END_TAG:
                            // Clearing the name here drops whitespace between sibling elements and
                            // any text that follows a nested child's close, because no element
                            // name is current at those points.
                            currentTag = null;
                            break;
                        case XmlPullParser.TEXT:
                            tmptext = xpp.getText();
                            if ( currentTag == null || tmptext == null)
                                break;
                            // The keys are distinct, so at most one of these checks matches. Text
                            // directly inside the root element or any unknown element matches none
                            // and is dropped.
                            if(currentTag.equals(LocationFields.statusKey)) {
                                loc.status = xpp.getText();
                            }
                            if(currentTag.equals(LocationFields.countryKey)) {
                                loc.country = tmptext;
                            }
                            if(currentTag.equals(LocationFields.countryCodeKey)) {
                                loc.countryCode = tmptext;
                            }
                            if(currentTag.equals(LocationFields.regionKey)) {
                                loc.region = tmptext;
                            }
                            if(currentTag.equals(LocationFields.regionNameKey)) {
                                loc.regionName = tmptext;
                            }
                            if(currentTag.equals(LocationFields.cityKey)) {
                                loc.city = tmptext;
                            }
                            if(currentTag.equals(LocationFields.zipKey)) {
                                loc.zip = tmptext;
                            }
                            if(currentTag.equals(LocationFields.latKey)) {
                                loc.lat = tmptext;
                            }
                            if(currentTag.equals(LocationFields.lonKey)) {
                                loc.lon = tmptext;
                            }
                            if(currentTag.equals(LocationFields.timezoneKey)) {
                                loc.timezone = tmptext;
                            }
                            if(currentTag.equals(LocationFields.ispKey)) {
                                loc.isp = tmptext;
                            }
                            if(currentTag.equals(LocationFields.orgKey)) {
                                loc.org = tmptext;
                            }
                            if(currentTag.equals(LocationFields.asKey)) {
                                loc.as = tmptext;
                            }
                            if(currentTag.equals(LocationFields.queryKey)) {
                                loc.query = tmptext;
                            }
                            break;
                    }
                    eventType = xpp.next();
                }

            } catch ( XmlPullParserException e ) {
                e.printStackTrace();
                return null;
            }catch ( UnsupportedEncodingException e ) {
                e.printStackTrace();
                return null;
            }catch ( IOException e ) {
                e.printStackTrace();
                return null;
            }
            return loc;
        } catch (Exception ex) {
            // Failures before parsing, such as a malformed URL or a failed connection, fall
            // through to return null, and the finally block still disconnects.
            ex.printStackTrace();
        } finally {
            if (con != null) con.disconnect();
        }

        return null;
    }


    //Override this method to receive the parsed location
    protected void handleLocation(LocationInfo loc) {
        // By default this only reaches AsyncTask's empty onPostExecute.
        super.onPostExecute(loc);
    }
}
