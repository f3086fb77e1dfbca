/*
 * Robolectric tests that drive DeviceRequestTask against a DeviceStub and against a raw loopback
 * ServerSocket peer. They also drive HttpServiceManager.connectTUTK and HttpConnect against a
 * GatewayStub, JavaMultiPlay through its controls and through its private onJniOnResult, and
 * DeprecatedCamera through a registered listener. The request and get helpers turn asynchronous
 * callbacks into return values: the callback writes into an array, and Gw.until waits for it.
 * Tests share process-wide state, namely system properties, Global fields and the JavaMultiPlay
 * singleton. Each test clears the properties it sets in a finally block.
 */
package com.zenlavo.xhome.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.cyviria.multiplay.JavaMultiPlay;
import com.cyviria.multiplay.Result;
import com.cyviria.multiplay.Results;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.DeprecatedCamera;
import com.tutk.IOTC.IRegisterIOTCListener;
import com.zenlavo.xhome.Gw;
import com.zenlavo.xhome.models.GatewayModel;
import com.zenlavo.xhome.services.ENUM;
import com.zenlavo.xhome.services.HttpServiceManager;
import com.zenlavo.xhome.services.ServiceListener;
import com.zenlavo.xhome.utils.Global;
import com.zenvivio.liborbwebiot.DeviceRequestTask;
import com.zenvivio.liborbwebiot.RequestParams2;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.device.DeviceStub;
import stubs.gateway.GatewayStub;

/** Jobs 33-35: JavaMultiPlay, DeprecatedCamera, DeviceRequestTask and the P2P connect of HttpServiceManager. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

    /** Runs one DeviceRequestTask and returns {success, reply}. */
    static Object[] request(int port, int command, String file, String... strings) throws Exception {
        // got[0] holds the success flag and got[1] the reply text; the array lets the callback
        // lambda write them.
        final Object[] got = new Object[2];
        RequestParams2 params = new RequestParams2();
        params.port = port;
        params.command = command;
        params.filePath = file;
        params.callback = (succ, json) -> {
            // The reply is stored before the flag because Gw.until below waits on got[0]. got[1]
            // must already be set when that wait ends.
            got[1] = json;
            got[0] = succ;
        };
        // The strings become request fields. For command 1001, "dev1" and "key1" come back as
        // ACCOUNT and PAIR_KEY; for 1004 they come back as ACCOUNT and PWD.
        new DeviceRequestTask(params).execute(strings);
        Gw.until(() -> got[0] != null);
        return got;
    }

    static JSONObject reply(Object[] got) throws Exception {
        // Fails unless the task reported success (a Boolean true); the reply text is then parsed
        // as JSON.
        assertEquals(true, got[0]);
        return new JSONObject((String) got[1]);
    }

    @Test
    public void deviceRequestsSendFramesAndHandReplyToCallback() throws Exception {
        DeviceStub device = new DeviceStub();
        try {
            int port = device.port();
            // Commands 1000 to 1004 are each answered with a CMD_ID naming the request the device
            // received.
            assertEquals("DEVICE_INFO_REQ", reply(request(port, 1000, null)).getString("CMD_ID"));
            JSONObject pair = reply(request(port, 1001, null, "dev1", "key1"));
            assertEquals("DEVICE_PAIR_REQ dev1 key1", pair.getString("CMD_ID") + " " + pair.getString("ACCOUNT") + " " + pair.getString("PAIR_KEY"));
            assertEquals("DEVICE_CGIQUERY_REQ", reply(request(port, 1002, null)).getString("CMD_ID"));
            JSONObject rtsp = reply(request(port, 1004, null, "admin", "pw"));
            assertEquals("DEVICE_RTSPINFO_QUERY_REQ admin pw", rtsp.getString("CMD_ID") + " " + rtsp.getString("ACCOUNT") + " " + rtsp.getString("PWD"));

            byte[] data = new byte[2000];
            // Seed 1 makes the 2000 bytes the same on every run. The CRC32 computed here must
            // equal the CRC the device reports, which shows the file at filePath arrived whole.
            new Random(1).nextBytes(data);
            File file = File.createTempFile("upload", ".bin");
            Files.write(file.toPath(), data);
            CRC32 crc = new CRC32();
            crc.update(data);
            JSONObject upload = reply(request(port, 1003, file.getPath()));
            assertEquals(2000, upload.getInt("SIZE"));
            assertEquals(crc.getValue(), upload.getLong("CRC"));
        } finally {
            device.close();
        }
    }

    @Test
    public void deviceReplyWhoseBodyFollowsHeaderAloneIsWhole() throws Exception {
        DeviceStub device = new DeviceStub();
        // With split set, the stub sends the reply's header and body separately; the task must
        // still return the whole body.
        device.split = true;
        try {
            assertEquals(0, reply(request(device.port(), 1000, null)).getInt("RESULT"));
            // Command 1005 yields success false rather than a reply.
            assertEquals(false, request(device.port(), 1005, null)[0]);
        } finally {
            device.close();
        }
        // Once the device is closed, the callback still runs, with false and a null reply, so the
        // wait ends.
        Object[] none = request(device.port(), 1000, null);
        assertEquals(false, none[0]);
        assertNull(none[1]);
    }

    /** A peer that keeps the connection open after a reply whose body follows the header alone. */
    @Test
    public void deviceReplyFromPeerThatStaysOpenIsWhole() throws Exception {
        // Port 0 gives a free loopback port; a backlog of 1 is enough for the single request.
        try (ServerSocket peer = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            new Thread(() -> {
                try (Socket s = peer.accept()) {
                    // Reads up to 64 bytes of the request without parsing them.
                    s.getInputStream().read(new byte[64]);
                    // The body is the 12 characters of the JSON plus a NUL, 13 bytes in all, and
                    // the header below carries that count.
                    byte[] json = "{\"RESULT\":0}\0".getBytes("ISO-8859-1");
                    OutputStream out = s.getOutputStream();
                    // An 8-byte little-endian header: the int 1, then the body length.
                    out.write(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putInt(1).putInt(json.length).array());
                    out.flush();
                    // The 200 ms pause makes the header arrive alone, so the reader must wait for
                    // the body the length announces.
                    Thread.sleep(200);
                    out.write(json);
                    // Blocking on a read keeps the connection open after the reply. The reply
                    // therefore has to be judged complete by its length, not by the peer closing.
                    // The read ends with an exception or end of stream when the client closes.
                    s.getInputStream().read();
                } catch (Exception e) {
                    // the request ended
                }
            }).start();
            assertEquals(0, reply(request(peer.getLocalPort(), 1000, null)).getInt("RESULT"));
        }
    }

    @Test
    public void connectTutkPointsGatewayUrlsAtLocalRelay() throws Exception {
        GatewayStub gateway = Gw.start();
        try {
            HttpServiceManager.init(RuntimeEnvironment.getApplication());
            // With the URL cleared and no gateway property, connectTUTK must return false and
            // leave the URL empty.
            Global.GATEWAY_SDKURL = "";
            System.clearProperty("zenvivio.p2p.gateway");
            assertFalse(HttpServiceManager.getInstance().connectTUTK());
            assertEquals("", Global.GATEWAY_SDKURL);

            System.setProperty("zenvivio.p2p.gateway", Gw.host(gateway));
            assertTrue(HttpServiceManager.getInstance().connectTUTK());
            // The URL itself is the failure message, so a wrong value shows up in the report.
            assertTrue(Global.GATEWAY_SDKURL, Global.GATEWAY_SDKURL.startsWith("http://127.0.0.1:"));
            // The gateway's address and credentials are set before the request through
            // GATEWAY_NETWORKURL.
            Global.current_gateway = new GatewayModel("Home", Gw.host(gateway), Gw.USER, Gw.PASSWORD);
            assertEquals("XH-GW 2.1.7<br>", get(Global.GATEWAY_NETWORKURL + "?getswversion"));
            // The control command is URL-encoded into the json query parameter; the reply lists
            // interfaces, the first with uid 1.
            String iface = get(Global.GATEWAY_SDKURL + "?json=" + URLEncoder.encode("{\"control\":{\"cmd\":\"getinterface\",\"uid\":0}}", "UTF-8"));
            assertEquals(1, new JSONObject(iface).getJSONArray("iface").getJSONObject(0).getInt("uid"));
        } finally {
            // Cleared in finally so later tests do not inherit this gateway address.
            System.clearProperty("zenvivio.p2p.gateway");
            gateway.stop();
        }
    }

    static String get(String url) throws Exception {
        final Object[] got = new Object[1];
        // HttpConnect answers asynchronously. OnFailed stores "failed" so the wait still ends and
        // the mismatch shows in the assertion. The service type passed in is not read by this
        // listener.
        HttpServiceManager.getInstance().HttpConnect(url, new ServiceListener() {
            public void OnSuccess(Object object, ENUM.SERVICE_TYPE type) {
                got[0] = object;
            }

            public void OnFailed(ENUM.SERVICE_TYPE type) {
                got[0] = "failed";
            }
        }, ENUM.SERVICE_TYPE.SMARTHOME_GETALLGROUP);
        Gw.until(() -> got[0] != null);
        return (String) got[0];
    }

    @Test
    public void multiPlayControlsReachNativeLayerAndCallbacksReachListeners() {
        JavaMultiPlay player = JavaMultiPlay.getInstance();
        final List<String> urls = new ArrayList<>();
        final List<Results> results = new ArrayList<>();
        player.setOnMutiPlayChangeListener(urls::add);
        player.setOnMultiPlayResultChangeListener((r, playing) -> results.add(r));
        // With 2 as the first parameter, two URLs are accepted and the third AddUrl returns false.
        player.SetParams(2, 0, 0, 0, 0, 0, 0, 0);
        assertTrue(player.AddUrl("http://127.0.0.1/a.ts", 100, 30));
        assertTrue(player.AddUrl("http://127.0.0.1/b.ts", 300, 60));
        assertFalse(player.AddUrl("http://127.0.0.1/c.ts", 500, 90));
        player.RegisterCallback();
        player.RegisterOnResult();
        player.Start();
        // After Start, only b.ts has reached the URL listener. Its result has index 1, is selected
        // and shows 60, the third argument given to its AddUrl; GetCurRate returns 300, its second
        // argument.
        assertEquals("[http://127.0.0.1/b.ts]", urls.toString());
        assertTrue(results.get(0).isPlaying());
        Result b = results.get(0).getResults().get(1);
        assertEquals("1 1 60", b.getIndex() + " " + b.getSelected() + " " + b.getPercent());
        assertEquals(300, player.GetCurRate());
        player.Click();
        // Click switches playback to a.ts, the second URL reported.
        assertEquals("http://127.0.0.1/a.ts", urls.get(1));
        player.UnRegisterCallback();
        player.Stop();
        // UnRegisterCallback stops URL reports, so Stop adds none. The result listener stays
        // registered and reports not playing.
        assertEquals(2, urls.size());
        assertFalse(results.get(results.size() - 1).isPlaying());
    }

    @Test
    public void multiPlayResultKeepsEntriesBeforeOneWithoutKeyAndEmptyTextGivesNull() throws Exception {
        // The method is private and static, so it is invoked with a null target after
        // setAccessible.
        Method onResult = JavaMultiPlay.class.getDeclaredMethod("onJniOnResult", String.class, boolean.class);
        onResult.setAccessible(true);
        final List<Results> results = new ArrayList<>();
        JavaMultiPlay.getInstance().setOnMultiPlayResultChangeListener((r, playing) -> results.add(r));
        // The second entry has only an Id. Just the first entry is kept, so the list size is 1 and
        // its time is 900.
        onResult.invoke(null, "{\"TsList\":[{\"Selected\":1,\"Id\":7,\"Percent\":40,\"Time\":900},{\"Id\":8},"
                + "{\"Selected\":0,\"Id\":9,\"Percent\":1,\"Time\":1}]}", true);
        // Null and empty text each give a null Results, still passed to the listener.
        onResult.invoke(null, null, false);
        onResult.invoke(null, "", false);
        assertEquals(3, results.size());
        assertEquals(1, results.get(0).getResults().size());
        assertEquals(900, results.get(0).getResults().get(0).getTime());
        assertNull(results.get(1));
        assertNull(results.get(2));
    }

    @Test
    public void deprecatedCameraConnectsAndShowsFramesAsCamera() throws Exception {
        // Camera.init reads this property, so it is set first.
        System.setProperty("tutk.cameras", "CAMSTUB0000000000001:cam123");
        Camera.init();
        Camera camera = new DeprecatedCamera();
        // Released by the first frame delivered to the listener; the await below waits up to 5 s
        // for it.
        final CountDownLatch frame = new CountDownLatch(1);
        camera.registerIOTCListener(new IRegisterIOTCListener() {
            public void receiveFrameData(Camera c, int avChannel, Bitmap bmp) {
                frame.countDown();
            }

            public void receiveFrameInfo(Camera c, int ch, long bitRate, int fps, int online, int count, int incomplete) {
            }

            public void receiveSessionInfo(Camera c, int resultCode) {
            }

            public void receiveChannelInfo(Camera c, int avChannel, int resultCode) {
            }

            public void receiveIOCtrlData(Camera c, int avChannel, int type, byte[] data) {
            }
        });
        try {
            camera.connect("CAMSTUB0000000000001");
            camera.start(0, "admin", "cam123");
            camera.startShow(0);
            assertTrue(frame.await(5, TimeUnit.SECONDS));
            assertTrue(camera.isSessionConnected());
            assertNotNull(camera.Snapshot(0));
        } finally {
            // Disconnects and clears the property even after a failed assertion, so later tests
            // start without this camera.
            camera.disconnect();
            System.clearProperty("tutk.cameras");
        }
    }
}
