package camshare;

/** The camera a share QR code names: its owner's account, its device id and its name. */
public class ShareInfo {
    public String ownerId;
    public String deviceId;
    public String deviceName;
}
