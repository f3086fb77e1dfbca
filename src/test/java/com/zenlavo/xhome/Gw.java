package com.zenlavo.xhome;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.zenlavo.xhome.utils.Global;

import java.util.concurrent.Callable;

import stubs.gateway.GatewayStub;

/** Test helper: the stand-in gateway, its tunnel UID, and waiting on the paused main looper. */
public final class Gw {
    public static final String USER = "admin", PASSWORD = "gw1234";
    public static final String TUNNEL_UID = "XHGW0STUB00000000001";

    private Gw() {
    }

    /** Starts a fresh gateway on a free port and maps the tunnel UID to it; Global starts empty. */
    public static GatewayStub start() throws Exception {
        GatewayStub g = GatewayStub.start(0);
        System.setProperty("tutk.tunnel.uids", TUNNEL_UID + "=127.0.0.1:" + g.port());
        Global.deviceList.clear();
        Global.roomList.clear();
        Global.sceneList.clear();
        Global.intelligentsceneList.clear();
        Global.scheduleList.clear();
        Global.cameraList.clear();
        Global.SID = -1;
        return g;
    }

    public static String host(GatewayStub g) {
        return "127.0.0.1:" + g.port();
    }

    /** Idles the main looper until the condition holds, for at most ten seconds. */
    public static void until(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out waiting");
    }
}
