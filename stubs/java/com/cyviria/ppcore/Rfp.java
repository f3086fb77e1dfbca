// Stand-in for the ppcore media core's Rfp peer-to-peer file fetcher: per file id it keeps the peers and counts
// bytes received. It moves no data; each peer adds the setting "rfp.peer.rate" (bytes/s, default 65536) to the
// file's rate from the moment it is added.
package com.cyviria.ppcore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Rfp {
    static class FileState {
        final List<String> peers = new ArrayList<String>();
        long received;
        long since = System.currentTimeMillis();

        void update() {
            long now = System.currentTimeMillis();
            received += (now - since) * rate() / 1000;
            since = now;
        }

        int rate() {
            return peers.size() * Integer.getInteger("rfp.peer.rate", 65536);
        }
    }

    private static final Map<String, FileState> files = new HashMap<String, FileState>();

    public static synchronized void start(String fileId) {
        if (!files.containsKey(fileId))
            files.put(fileId, new FileState());
    }

    public static synchronized void stop(String fileId) {
        files.remove(fileId);
    }

    public static synchronized void addPeer(String fileId, int type, String name, String host, short port,
            boolean flag) {
        FileState file = files.get(fileId);
        if (file == null)
            return;
        file.update();
        file.peers.add(type + ":" + name + "@" + host + ":" + (port & 0xffff));
    }

    public static synchronized List<String> getPeers(String fileId) {
        FileState file = files.get(fileId);
        return file == null ? new ArrayList<String>() : new ArrayList<String>(file.peers);
    }

    /** Bytes received so far (0 for an unknown file). */
    public static synchronized int getProgress(String fileId) {
        FileState file = files.get(fileId);
        if (file == null)
            return 0;
        file.update();
        return (int) Math.min(Integer.MAX_VALUE, file.received);
    }

    /** Bytes per second (0 for an unknown file). */
    public static synchronized int getRate(String fileId) {
        FileState file = files.get(fileId);
        return file == null ? 0 : file.rate();
    }
}
