package cctv;

/**
 * The camera a live view connects to: its device id (the MAC address the app names it by) and
 * the uid of its owner (the viewer's own uid for an own camera, the sharer's for a shared one).
 */
public class CctvConnectInfo {
    public final String macAddress;
    public final String ownerUid;

    public CctvConnectInfo(String macAddress, String ownerUid) {
        this.macAddress = macAddress;
        this.ownerUid = ownerUid;
    }
}
