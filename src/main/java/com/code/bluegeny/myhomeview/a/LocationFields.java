/*
 * Holds the field names shared by the JSON lookups, the XML tag matching and the Firebase map
 * keys. All three use the same names, so changing one value here changes all three.
 */
package com.code.bluegeny.myhomeview.a;

public class LocationFields {
    public static String statusKey = "status";
    public static String countryKey = "country";
    public static String countryCodeKey = "countryCode";
    public static String regionKey = "region";
    public static String regionNameKey = "regionName";
    public static String cityKey = "city";
    public static String zipKey = "zip";
    public static String latKey = "lat";
    public static String lonKey = "lon";
    public static String timezoneKey = "timezone";
    public static String ispKey = "isp";
    public static String orgKey = "org";
    public static String asKey = "as";
    public static String queryKey = "query";

}
