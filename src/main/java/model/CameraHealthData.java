package model;

/**
 * A camera's health record as stored in the database: comma-separated samples of the average
 * bandwidth, the video size and the average RTT, and the camera's name.
 */
public class CameraHealthData {
    public String device_name;
    public String avg_bandwidth;
    public String video_size;
    public String avg_rtt;
}
