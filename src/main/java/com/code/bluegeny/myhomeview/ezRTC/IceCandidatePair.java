/*
 * Holds the local and remote candidate types and addresses of one ICE candidate pair as plain
 * strings.
 */
package com.code.bluegeny.myhomeview.ezRTC;

public class IceCandidatePair {
    public String localType;
    public String remoteType;
    public String localAddress;
    public String remoteAddress;
}
