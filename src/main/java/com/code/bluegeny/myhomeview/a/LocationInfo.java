/*
 * Plain holder for one location lookup, with every value kept as the string the server sent, lat
 * and lon included.
 */
package com.code.bluegeny.myhomeview.a;

import com.google.firebase.database.Exclude;

import java.util.HashMap;
import java.util.Map;

public class LocationInfo {
    public String country;
    public String countryCode;
    public String region;
    public String regionName;
    public String city;
    public String zip;
    public String lat;
    public String lon;
    public String timezone;
    public String isp;
    public String org;
    public String as;
    public String query;
    public String status;

    /**
     * Leaves all fields null until a parser fills them. Firebase needs a no-argument constructor
     * to read a stored node back into this class.
     */
    public LocationInfo() {

    }

    /**
     * Exclude keeps Firebase from treating toMap as a property when the object itself is
     * serialised. The map has thirteen entries keyed by LocationFields and leaves out status; null
     * fields go in as null values.
     */
    @Exclude
    public Map<String, Object> toMap() {
        HashMap<String, Object> result = new HashMap<>();
        result.put(LocationFields.asKey, this.as);
        result.put(LocationFields.cityKey, this.city);
        result.put(LocationFields.countryKey, this.country);
        result.put(LocationFields.countryCodeKey, this.countryCode);
        result.put(LocationFields.ispKey, this.isp);
        result.put(LocationFields.latKey, this.lat);
        result.put(LocationFields.lonKey, this.lon);
        result.put(LocationFields.orgKey, this.org);
        result.put(LocationFields.queryKey, this.query);
        result.put(LocationFields.regionKey, this.region);
        result.put(LocationFields.regionNameKey, this.regionName);
        result.put(LocationFields.timezoneKey, this.timezone);
        result.put(LocationFields.zipKey, this.zip);
        return result;
    }
}
