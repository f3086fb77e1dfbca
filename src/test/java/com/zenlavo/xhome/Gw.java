package com.zenlavo.xhome;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.zenlavo.xhome.activity.MainActivity;
import com.zenlavo.xhome.activity.gateway.GatewayHomeActivity;
import com.zenlavo.xhome.models.GatewayModel;
import com.zenlavo.xhome.services.DeviceEventsService;
import com.zenlavo.xhome.utils.DBHandler;

import com.zenlavo.xhome.utils.Global;

import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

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

    /**
     * Saves the gateway under the given UID (host:port or tunnel UID), taps it on the launcher and
     * runs the loader; returns the screen the loader opens (wizard or room view) as an intent.
     */
    public static Intent login(String uid) throws Exception {
        new DBHandler(RuntimeEnvironment.getApplication()).add_gateway(new GatewayModel("Home", uid, USER, PASSWORD));
        GatewayHomeActivity home = Robolectric.buildActivity(GatewayHomeActivity.class).setup().get();
        ListView list = home.findViewById(R.id.gateway_list);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        final ShadowActivity shadowHome = shadowOf(home);
        final Intent[] next = new Intent[1];
        until(() -> (next[0] = shadowHome.getNextStartedActivity()) != null);
        MainActivity loader = Robolectric.buildActivity(MainActivity.class, next[0]).setup().get();
        final ShadowActivity shadowLoader = shadowOf(loader);
        until(() -> (next[0] = shadowLoader.getNextStartedActivity()) != null);
        return next[0];
    }

    /** Starts the activity the intent names and returns it, set up. */
    public static <T extends Activity> T open(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** A new events service, whose binder Robolectric hands to the screens that bind it, as the system would. */
    public static DeviceEventsService bindEvents() {
        DeviceEventsService events = Robolectric.setupService(DeviceEventsService.class);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), DeviceEventsService.class), events.onBind(null));
        return events;
    }

    /** The latest dialog, which must be showing. */
    public static Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        return d;
    }

    /** OK on the open dialog. */
    public static void ok() {
        dialog().findViewById(R.id.ok_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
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
