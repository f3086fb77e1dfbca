/*
 * Stand-in for the TUTK P2PTunnel session info: the session id and the remote end the session
 * reaches, as P2PTunnelAPIs reports it to IP2PTunnelCallback.onTunnelSessionInfoChanged.
 */
package com.tutk.IOTC;

public class sP2PTunnelSessionInfo {

    private final int sid;
    private final String remoteIP;
    private final int remotePort;

    public sP2PTunnelSessionInfo(int sid, String remoteIP, int remotePort) {
        this.sid = sid;
        this.remoteIP = remoteIP;
        this.remotePort = remotePort;
    }

    public int getSID() {
        return sid;
    }

    public String getRemoteIP() {
        return remoteIP;
    }

    public int getRemotePort() {
        return remotePort;
    }
}
