/*
 * Stand-in helper shared by the P2P tunnel stand-ins (com.tutk.IOTC.P2PTunnelAPIs and
 * com.zenvivio.m2m.P2PManager): the port mapping of a tunnel. It listens on a port of 127.0.0.1 and
 * relays each TCP connection to a target host:port; watch() reports when the target stops
 * answering, which the tunnels report as a lost session.
 */
package stubs.tunnel;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public class PortRelay {

    private final ServerSocket server;
    private final String host;
    private final int port;
    private final int bufSize;
    private final Set<Socket> open = Collections.synchronizedSet(new HashSet<Socket>());

    /** localPort 0 takes a free port; bufSize above 0 sets the sockets' buffer sizes. */
    public PortRelay(int localPort, String host, int port, int bufSize) throws IOException {
        this.host = host;
        this.port = port;
        this.bufSize = bufSize;
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), localPort));
        daemon("relay-" + server.getLocalPort(), new Runnable() {
            @Override
            public void run() {
                try {
                    while (true) {
                        final Socket client = server.accept();
                        open.add(client);
                        daemon("relay-conn", new Runnable() {
                            @Override
                            public void run() {
                                connect(client);
                            }
                        });
                    }
                } catch (IOException e) {
                    // closed
                }
            }
        });
    }

    public int localPort() {
        return server.getLocalPort();
    }

    public boolean isOpen() {
        return !server.isClosed();
    }

    /** Stops listening and drops the relayed connections. */
    public void close() {
        quietClose(server);
        for (Socket s : new ArrayList<>(open))
            quietClose(s);
    }

    private void connect(Socket client) {
        Socket target = new Socket();
        open.add(target);
        try {
            if (bufSize > 0) {
                for (Socket s : new Socket[]{client, target}) {
                    s.setSendBufferSize(bufSize);
                    s.setReceiveBufferSize(bufSize);
                }
            }
            target.connect(new InetSocketAddress(host, port), 5000);
        } catch (IOException e) {
            quietClose(client);
            quietClose(target);
            return;
        }
        AtomicInteger live = new AtomicInteger(2);
        pump(client, target, live);
        pump(target, client, live);
    }

    /** Copies one direction; its end half-closes the other side, the second end closes both. */
    private void pump(final Socket from, final Socket to, final AtomicInteger live) {
        daemon("relay-pump", new Runnable() {
            @Override
            public void run() {
                byte[] buf = new byte[8192];
                try {
                    InputStream in = from.getInputStream();
                    OutputStream out = to.getOutputStream();
                    int n;
                    while ((n = in.read(buf)) >= 0) {
                        out.write(buf, 0, n);
                        out.flush();
                    }
                    to.shutdownOutput();
                    if (live.decrementAndGet() > 0)
                        return;
                } catch (IOException e) {
                    // reset or closed: drop both sides
                }
                quietClose(from);
                quietClose(to);
            }
        });
    }

    private void quietClose(java.io.Closeable c) {
        try {
            c.close();
        } catch (IOException e) {
            // already closed
        }
        open.remove(c);
    }

    private static void daemon(String name, Runnable r) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
    }

    /** Whether host:port accepts a TCP connection within a second. */
    public static boolean reachable(String host, int port) {
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress(host, port), 1000);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Checks host:port every second and runs lost once it stops answering. Interrupting the
     * returned thread ends the watch; lost may still run if the check was already failing.
     */
    public static Thread watch(final String host, final int port, final Runnable lost) {
        Thread t = new Thread("relay-watch") {
            @Override
            public void run() {
                try {
                    while (reachable(host, port))
                        Thread.sleep(1000);
                    lost.run();
                } catch (InterruptedException e) {
                    // watch ended
                }
            }
        };
        t.setDaemon(true);
        t.start();
        return t;
    }
}
