/*
 * Stand-in for the TUTK P2PTunnel agent library: sessions to gateways and port mappings over them.
 * The system property "tutk.tunnel.uids" ("UID=host:port,UID2=host:port") says which gateway a
 * 20-character UID reaches. Connect checks the 128-byte auth block (user at byte 0, password at
 * byte 64) by asking that gateway with Basic auth. A port mapping relays a local port of 127.0.0.1
 * to the gateway's HTTP port; remote ports 80 (gateway) and 8080 (router) both go there, as the
 * gateway stand-in also answers /goform/. A gateway that stops answering ends its session, and the
 * callback gets onTunnelStatusChanged(-30006, sid).
 */
package com.tutk.IOTC;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stubs.tunnel.PortRelay;

public class P2PTunnelAPIs {

    public static final int IOTC_ER_NETWORK_UNREACHABLE = -41;
    public static final int RDT_ER_CHANNEL_OCCUPIED = -10012;
    public static final int TUNNEL_ER_NOT_INITIALIZED = -30000;
    public static final int TUNNEL_ER_DISCONNECTED = -30006;
    public static final int TUNNEL_ER_AUTH_FAILED = -30008;
    public static final int ER_AUTH_DATA_NOT_SET = -777;
    public static final int ER_AUTH_DATA_IS_WRONG = -888;
    /** This stand-in's answer to an unknown session, a remote port no gateway serves or a busy local port. */
    public static final int ER_FAILED = -1;

    public interface IP2PTunnelCallback {
        void onTunnelStatusChanged(int nErrCode, int nSID);

        int onTunnelSessionInfoChanged(sP2PTunnelSessionInfo sInfo);
    }

    private static class Session {
        String host;
        int port;
        int bufSize;
        Thread watch;
        List<Integer> mappings = new ArrayList<>();
    }

    public IP2PTunnelCallback mSelf;
    private boolean initialized;
    private int maxSessions;
    private final Map<Integer, Session> sessions = new HashMap<>();
    private final Map<Integer, PortRelay> mappings = new HashMap<>();

    public P2PTunnelAPIs(IP2PTunnelCallback callback) {
        mSelf = callback;
    }

    public synchronized int P2PTunnelAgentInitialize(int nMaxConnection) {
        initialized = true;
        maxSessions = nMaxConnection;
        return 0;
    }

    /** Ends every session and mapping. */
    public synchronized int P2PTunnelAgentDeInitialize() {
        for (Integer sid : new ArrayList<>(sessions.keySet()))
            P2PTunnelAgent_Disconnect(sid);
        initialized = false;
        return 0;
    }

    /** Returns a session id of 0 or more, or a negative error; auth errors go to pnErrFromDeviceCB[0]. */
    public int P2PTunnelAgent_Connect(String UID, byte[] AuthData, int nAuthDataLength, int[] pnErrFromDeviceCB) {
        synchronized (this) {
            if (!initialized)
                return TUNNEL_ER_NOT_INITIALIZED;
            if (sessions.size() >= maxSessions)
                return RDT_ER_CHANNEL_OCCUPIED;
        }
        String target = null;
        for (String entry : System.getProperty("tutk.tunnel.uids", "").split(",")) {
            String[] kv = entry.trim().split("=", 2);
            if (UID != null && UID.length() == 20 && kv.length == 2 && kv[0].equals(UID))
                target = kv[1];
        }
        if (target == null)
            return IOTC_ER_NETWORK_UNREACHABLE;
        String user = field(AuthData, 0, nAuthDataLength);
        if (user.isEmpty()) {
            pnErrFromDeviceCB[0] = ER_AUTH_DATA_NOT_SET;
            return TUNNEL_ER_AUTH_FAILED;
        }
        final Session s = new Session();
        s.host = target.substring(0, target.lastIndexOf(':'));
        s.port = Integer.parseInt(target.substring(target.lastIndexOf(':') + 1));
        int status = login(s.host, s.port, user, field(AuthData, 64, nAuthDataLength));
        if (status == 401) {
            pnErrFromDeviceCB[0] = ER_AUTH_DATA_IS_WRONG;
            return TUNNEL_ER_AUTH_FAILED;
        }
        if (status != 200)
            return IOTC_ER_NETWORK_UNREACHABLE;
        final int sid;
        synchronized (this) {
            int free = 0;
            while (sessions.containsKey(free))
                free++;
            sid = free;
            sessions.put(sid, s);
            s.watch = PortRelay.watch(s.host, s.port, new Runnable() {
                @Override
                public void run() {
                    lost(sid, s);
                }
            });
        }
        IP2PTunnelCallback cb = mSelf;
        if (cb != null)
            cb.onTunnelSessionInfoChanged(new sP2PTunnelSessionInfo(sid, s.host, s.port));
        return sid;
    }

    private void lost(int sid, Session s) {
        synchronized (this) {
            if (sessions.get(sid) != s)
                return;
            P2PTunnelAgent_Disconnect(sid);
        }
        IP2PTunnelCallback cb = mSelf;
        if (cb != null)
            cb.onTunnelStatusChanged(TUNNEL_ER_DISCONNECTED, sid);
    }

    /** Ends the session and its port mappings. */
    public synchronized int P2PTunnelAgent_Disconnect(int nSID) {
        Session s = sessions.remove(nSID);
        if (s == null)
            return ER_FAILED;
        s.watch.interrupt();
        for (Integer index : s.mappings) {
            PortRelay relay = mappings.remove(index);
            if (relay != null)
                relay.close();
        }
        return 0;
    }

    /** Sets the socket buffer size of the session's later port mappings. */
    public synchronized int P2PTunnel_SetBufSize(int nSID, int nBufSize) {
        Session s = sessions.get(nSID);
        if (s == null)
            return ER_FAILED;
        s.bufSize = nBufSize;
        return 0;
    }

    /** Listens on 127.0.0.1:nLocalPort for the session's gateway; returns the mapping index. */
    public synchronized int P2PTunnelAgent_PortMapping(int nSID, int nLocalPort, int nRemotePort) {
        Session s = sessions.get(nSID);
        if (s == null || (nRemotePort != 80 && nRemotePort != 8080))
            return ER_FAILED;
        int index = 0;
        while (mappings.containsKey(index))
            index++;
        try {
            mappings.put(index, new PortRelay(nLocalPort, s.host, s.port, s.bufSize));
        } catch (java.io.IOException e) {
            return ER_FAILED;
        }
        s.mappings.add(index);
        return index;
    }

    public synchronized void P2PTunnelAgent_StopPortMapping(int nMapIndex) {
        PortRelay relay = mappings.remove(nMapIndex);
        if (relay == null)
            return;
        relay.close();
        for (Session s : sessions.values())
            s.mappings.remove(Integer.valueOf(nMapIndex));
    }

    /** The NUL-terminated ASCII text in the 64-byte slot at offset. */
    private static String field(byte[] data, int offset, int length) {
        int end = offset;
        while (data != null && end < Math.min(offset + 64, Math.min(length, data.length)) && data[end] != 0)
            end++;
        return end == offset ? "" : new String(data, offset, end - offset, StandardCharsets.US_ASCII);
    }

    /** The HTTP status the gateway gives these credentials, or -1 when it cannot be reached. */
    private static int login(String host, int port, String user, String password) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL("http://" + host + ":" + port + "/network.cgi?getswversion").openConnection();
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            String auth = user + ":" + password;
            conn.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(auth.getBytes(StandardCharsets.US_ASCII)));
            int status = conn.getResponseCode();
            conn.disconnect();
            return status;
        } catch (java.io.IOException e) {
            return -1;
        }
    }
}
