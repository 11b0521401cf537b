/*
 * Looks up the device's network location from ip-api.com, reports it through a Callback, and can
 * save it to Firebase. requestLocation first tries the JSON endpoint. A null response or any
 * JSONException switches to fallbackToXml, which queries the XML endpoint. Both paths report
 * through the shared listener field and clear it after each report, so a later report for the same
 * request finds it null and is skipped.
 */
package com.code.bluegeny.myhomeview.a;

import com.code.bluegeny.myhomeview.WebPOST.GetRequestTask;
import com.code.bluegeny.myhomeview.WebPOST.XmlLocationTask;
import com.google.firebase.database.FirebaseDatabase;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationClient {

    /**
     * Holds the callback of the current request. requestLocation sets it, and it is cleared after
     * the first report.
     */
    private Callback listener = null;
    public interface Callback {
        void onLocation(LocationClient lc, LocationInfo li);
        void onError(Exception e);
        void onFailure(String msg);
    }


    public void requestLocation(final Callback callback) {
        try {
            listener = callback;
            GetRequestTask grt = new GetRequestTask() {
                @Override
                protected void onPostExecute(Object o) {
                    handleResult((String) o);
                }

                @Override
                protected void handleResult(String result) {
                    boolean bError = false;
                    // A null body means the GET itself failed (network error, timeout or error
                    // status), and this goes straight to the XML fallback.
                    if(result == null) {
                        fallbackToXml();
                    }
                    else {
                        try {
                            JSONObject root = new JSONObject(result);
                            // getString throws JSONException when a key is missing, so a reply
                            // lacking any of the fourteen fields, status included, also ends in
                            // the XML fallback rather than a partial result.
                            if(root.getString(LocationFields.statusKey).equals("success")) {
                                LocationInfo loc  = new LocationInfo();
                                loc.as = root.getString(LocationFields.asKey);
                                loc.regionName = root.getString(LocationFields.regionNameKey);
                                loc.region = root.getString(LocationFields.regionKey);
                                loc.city = root.getString(LocationFields.cityKey);
                                loc.country = root.getString(LocationFields.countryKey);
                                loc.countryCode = root.getString(LocationFields.countryCodeKey);
                                loc.isp = root.getString(LocationFields.ispKey);
                                loc.lat = root.getString(LocationFields.latKey);
                                loc.lon = root.getString(LocationFields.lonKey);
                                loc.org = root.getString(LocationFields.orgKey);
                                loc.timezone = root.getString(LocationFields.timezoneKey);
                                loc.zip = root.getString(LocationFields.zipKey);
                                loc.status = root.getString(LocationFields.statusKey);
                                loc.query = root.getString(LocationFields.queryKey);

                                if(listener!=null) {
                                    listener.onLocation(LocationClient.this, loc);
                                    listener = null;
                                }

                            }else {
                                if(listener!=null) {
                                    // A well-formed reply whose status is not "success" is
                                    // reported as a failure, and no retry over XML is made.
                                    listener.onFailure("Fail Return");
                                    listener = null;
                                }
                            }
                        }catch (JSONException e) {
                            bError = true;
                        }
                        if(bError) {
                            fallbackToXml();
                        }
                    }
                }
            };
            grt.execute("http://ip-api.com/json");
        }catch (Exception e) {
            // This is reached only by exceptions thrown while building or starting the task.
            // Network errors arrive later as a null result instead.
            if(listener!=null) {
                listener.onError(e);
                listener = null;
            }
        }
    }

    private void fallbackToXml() {
        XmlLocationTask task = new XmlLocationTask() {
            @Override
            protected void onPostExecute(Object o) {
                handleLocation((LocationInfo) o);
            }

            @Override
            protected void handleLocation(LocationInfo loc) {
                // A null object (the XML request or parse failed) and an object with no status
                // element are both reported as "Return Data NULL".
                if(loc != null && loc.status != null) {
                    if (loc.status.equals("success")) {
                        if(listener!=null) {
                            listener.onLocation(LocationClient.this, loc);
                            listener = null;
                        }
                    } else {
                        if(listener!=null) {
                            listener.onFailure("Fail Return");
                            listener = null;
                        }
                    }
                }
                else {
                    if(listener!=null) {
                        listener.onFailure("Return Data NULL");
                        listener = null;
                    }
                }
            }
        };

        task.execute("http://ip-api.com/xml");
    }

    /**
     * Writes toMap's entries under users/userUID/netloc/DeviceUID. updateChildren merges those
     * keys into the node, and a key whose value is null removes that child. status is not in the
     * map, so it is never stored.
     */
    public void saveLocation(String userUID, String DeviceUID, LocationInfo loc) {
        /* location value - user location @ network  */
        FirebaseDatabase.getInstance().getReference().child("users").child(userUID).child("netloc").child(DeviceUID).updateChildren(loc.toMap());
    }
}
