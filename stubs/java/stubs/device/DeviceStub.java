/*
 * Stand-in for the IoT device that com.zenvivio.liborbwebiot.DeviceRequestTask talks to on a local
 * port: a server on a free port of 127.0.0.1 with one frame exchange per connection. A JSON request
 * frame (command 1) is answered with its JSON plus "RESULT":0; file chunk frames (command 2, the last
 * one shorter than 960 bytes) with the upload's SIZE and CRC. Frames are an int command and an int
 * length, little-endian, then the body.
 */
package stubs.device;

import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.zip.CRC32;

public class DeviceStub extends Thread {
    final ServerSocket server;
    /** Sends the reply's header and body apart, 200 ms between them. */
    public volatile boolean split;

    public DeviceStub() throws IOException {
        server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        setDaemon(true);
        start();
    }

    public int port() {
        return server.getLocalPort();
    }

    @Override
    public void run() {
        while (!server.isClosed()) {
            try (Socket s = server.accept()) {
                DataInputStream in = new DataInputStream(s.getInputStream());
                JSONObject reply = null;
                CRC32 crc = new CRC32();
                int size = 0;
                while (reply == null) {
                    int cmd = Integer.reverseBytes(in.readInt());
                    byte[] body = new byte[Integer.reverseBytes(in.readInt())];
                    in.readFully(body);
                    if (cmd == 1) {
                        reply = new JSONObject(new String(body, 0, body.length - 1, "ISO-8859-1")).put("RESULT", 0);
                    } else {
                        crc.update(body);
                        size += body.length;
                        if (body.length < 960)
                            reply = new JSONObject().put("SIZE", size).put("CRC", crc.getValue());
                    }
                }
                byte[] json = (reply + "\0").getBytes("ISO-8859-1");
                byte[] frame = ByteBuffer.allocate(8 + json.length).order(ByteOrder.LITTLE_ENDIAN)
                        .putInt(1).putInt(json.length).put(json).array();
                OutputStream out = s.getOutputStream();
                int first = split ? 8 : frame.length;
                out.write(frame, 0, first);
                out.flush();
                if (split)
                    Thread.sleep(200);
                out.write(frame, first, frame.length - first);
            } catch (Exception e) {
                // a connection without a whole request, or the server closed
            }
        }
    }

    public void close() throws IOException {
        server.close();
    }
}
