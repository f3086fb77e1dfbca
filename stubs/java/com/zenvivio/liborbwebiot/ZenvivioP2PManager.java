/*
 * Stand-in for the orbweb P2P connection service: makes one P2PManager per remote device ID. The
 * system property "zenvivio.p2p.gateway" ("host:port") names the gateway every ID reaches; the
 * rendezvous server the caller names is not contacted. The outcome arrives on another thread:
 * onConnect(0, manager) once the ports are mapped, or onConnect(-1, null) when no gateway is set or
 * it does not answer.
 */
package com.zenvivio.liborbwebiot;

import android.app.Application;

import com.zenvivio.m2m.P2PManager;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stubs.tunnel.PortRelay;

public class ZenvivioP2PManager {

    public interface P2P_OnConnectionReadyListener {
        void onConnect(int result, P2PManager mgr);
    }

    public static final int CONNECT_FAILED = -1;

    private static ZenvivioP2PManager instance;
    private final Map<String, P2PManager> managers = new HashMap<>();

    public static synchronized ZenvivioP2PManager getInstance() {
        if (instance == null)
            instance = new ZenvivioP2PManager();
        return instance;
    }

    /** A later call for the same ID replaces (and closes) the earlier manager. */
    public void CreateP2PManagerFromID(Application application, final String id, int mode, String server,
                                       final List<Integer> ports, final P2P_OnConnectionReadyListener ready,
                                       final P2PManager.P2P_OnConnectionLostListener lost) {
        Thread t = new Thread("p2p-connect") {
            @Override
            public void run() {
                String gateway = System.getProperty("zenvivio.p2p.gateway", "");
                int colon = gateway.lastIndexOf(':');
                P2PManager mgr = null;
                if (colon > 0) {
                    String host = gateway.substring(0, colon);
                    int port = Integer.parseInt(gateway.substring(colon + 1));
                    try {
                        if (PortRelay.reachable(host, port))
                            mgr = new P2PManager(id, host, port, ports, lost);
                    } catch (IOException e) {
                        mgr = null;
                    }
                }
                if (mgr != null) {
                    P2PManager old;
                    synchronized (ZenvivioP2PManager.this) {
                        old = managers.put(id, mgr);
                    }
                    if (old != null)
                        old.close();
                }
                ready.onConnect(mgr != null ? 0 : CONNECT_FAILED, mgr);
            }
        };
        t.setDaemon(true);
        t.start();
    }

    public synchronized P2PManager getP2PManagerFromID(String id) {
        return managers.get(id);
    }
}
