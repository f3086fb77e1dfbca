/*
 * Runs the library calls in one Robolectric test and prints their results without asserting
 * anything. The calls cover FyDownload, LetvDownload and RfpDownload in turn, each started,
 * prepared and stopped or released. They then cover JavaMultiPlay with two URLs, a
 * DeprecatedCamera found through the tutk.cameras property, one DeviceRequestTask sent to a
 * DeviceStub port, and HttpServiceManager's connectTUTK aimed at a GatewayStub. Each system
 * property is set before the init call that reads it.
 */
package com.zenlavo.xhome.library;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import com.cyviria.download.FyDownload;
import com.cyviria.download.LetvDownload;
import com.cyviria.download.RfpDownload;
import com.cyviria.multiplay.JavaMultiPlay;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.DeprecatedCamera;
import com.zenlavo.xhome.services.HttpServiceManager;
import com.zenlavo.xhome.utils.Global;
import com.zenvivio.liborbwebiot.DeviceRequestTask;
import com.zenvivio.liborbwebiot.RequestParams2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.device.DeviceStub;
import stubs.gateway.GatewayStub;

/**
 * What a caller writes to use the library parts no screen calls, here on the stand-ins of stubs/.
 * Not in the normal test run; run it with: mvn -B test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void run() throws Exception {
        FyDownload fy = new FyDownload();
        fy.start("http://127.0.0.1:WNAS9000WNAS9010WNAS/live.flv?duration=60000");
        // The result of this first prepare is dropped; only the prepare after the seek is printed.
        fy.prepare();
        fy.seek(30000);
        System.out.println("fy prepared again: " + fy.prepare() + ", duration " + fy.getDuration2());
        fy.release();

        LetvDownload letv = new LetvDownload();
        letv.start("letv://127.0.0.1/live?stream_id=42&ch=1");
        System.out.println("letv prepared: " + letv.prepare());
        letv.stop();

        RfpDownload rfp = new RfpDownload();
        rfp.start("rfp://file1?tracker=1:127.0.0.1:7000&peers=4:127.0.0.1:7003:alice");
        // Polls prepare every 10 ms and continues only once it returns true.
        while (!rfp.prepare())
            Thread.sleep(10);
        System.out.println("rfp progress " + rfp.getProgress2() + " rate " + rfp.getRate2());
        rfp.stop();

        JavaMultiPlay player = JavaMultiPlay.getInstance();
        // Both listeners are set before Start, so any callbacks Start fires reach them.
        player.setOnMutiPlayChangeListener(url -> System.out.println("play " + url));
        player.setOnMultiPlayResultChangeListener((results, playing) ->
                System.out.println(results.getResults().size() + " segments, playing " + playing));
        player.AddUrl("http://127.0.0.1/a.ts", 100, 30);
        player.AddUrl("http://127.0.0.1/b.ts", 300, 60);
        player.RegisterCallback();
        player.RegisterOnResult();
        player.Start();
        player.Stop();

        // Camera.init reads this property, so it must be set first; the password after the colon
        // is the one start passes below.
        System.setProperty("tutk.cameras", "CAMSTUB0000000000001:cam123");
        Camera.init();
        Camera camera = new DeprecatedCamera();
        camera.connect("CAMSTUB0000000000001");
        camera.start(0, "admin", "cam123");
        camera.startShow(0);
        // Leaves time for frames to arrive before Snapshot reads channel 0.
        Thread.sleep(500);
        Bitmap frame = camera.Snapshot(0);
        System.out.println("camera frame " + frame.getWidth() + "x" + frame.getHeight());
        camera.disconnect();

        DeviceStub device = new DeviceStub();
        // A one-element array lets the callback lambda store the reply from another thread.
        final String[] reply = new String[1];
        RequestParams2 params = new RequestParams2();
        params.port = device.port();
        params.command = 1001;
        params.callback = (succ, json) -> reply[0] = succ + " " + json;
        new DeviceRequestTask(params).execute("dev1", "key1");
        while (reply[0] == null) {
            Thread.sleep(10);
            // Idling the main looper on each round lets work posted to the main thread run, so the
            // callback can fill reply[0].
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("device pair: " + reply[0]);
        device.close();

        GatewayStub gateway = GatewayStub.start(0);
        // Set after GatewayStub.start(0), so the property carries the port the gateway actually
        // got.
        System.setProperty("zenvivio.p2p.gateway", "127.0.0.1:" + gateway.port());
        HttpServiceManager.init(RuntimeEnvironment.getApplication());
        System.out.println("P2P connected: " + HttpServiceManager.getInstance().connectTUTK() + ", gateway at " + Global.GATEWAY_SDKURL);
        gateway.stop();
    }
}
