package netinfo;

/** Where this device is online, as NetworkInfoFetcher finds it. A value not known is null. */
public class NetworkInfo {
    public String countryCode;
    public String countryName;
    public String regionName;
    public String regionCode;
    public String cityName;
    public String isp;
}
