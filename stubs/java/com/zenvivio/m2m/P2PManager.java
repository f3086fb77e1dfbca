/*
 * Stand-in for the orbweb P2P manager of one remote device: the port mappings of one P2P
 * connection. Remote ports 80 (gateway) and 8080 (router) are relayed from free local ports of
 * 127.0.0.1 to the gateway's HTTP port, which answers both; other remote ports stay unmapped. When
 * the gateway stops answering, the mappings close and the lost listener is told.
 */
package com.zenvivio.m2m;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stubs.tunnel.PortRelay;

public class P2PManager {

    public interface P2P_OnConnectionLostListener {
        void onConnectionLost(String id, int code);
    }

    /** The code onConnectionLost reports when the remote end stops answering. */
    public static final int LOST_REMOTE = -1;

    private final Map<Integer, PortRelay> relays = new HashMap<>();
    private final Thread watch;

    public P2PManager(final String id, String host, int port, List<Integer> remotePorts, final P2P_OnConnectionLostListener lost) throws IOException {
        try {
            for (int remote : remotePorts) {
                if (remote == 80 || remote == 8080)
                    relays.put(remote, new PortRelay(0, host, port, 0));
            }
        } catch (IOException e) {
            close();
            throw e;
        }
        watch = PortRelay.watch(host, port, new Runnable() {
            @Override
            public void run() {
                close();
                if (lost != null)
                    lost.onConnectionLost(id, LOST_REMOTE);
            }
        });
    }

    /** The local port relaying to remotePort, or -1 when it is not mapped. */
    public synchronized int getLocalPort(int remotePort) {
        PortRelay relay = relays.get(remotePort);
        return relay == null || !relay.isOpen() ? -1 : relay.localPort();
    }

    public synchronized boolean isPortMapped() {
        for (PortRelay relay : relays.values()) {
            if (relay.isOpen())
                return true;
        }
        return false;
    }

    /** Closes the mappings and ends the watch. */
    public synchronized void close() {
        if (watch != null)
            watch.interrupt();
        for (PortRelay relay : relays.values())
            relay.close();
    }
}
