package com.zenlavo.xhome;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.zenlavo.xhome.activity.mainview.RoomViewActivity;
import com.zenlavo.xhome.utils.Global;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.gateway.GatewayStub;

@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
    GatewayStub gateway;

    @Before
    public void setUp() throws Exception {
        gateway = Gw.start();
    }

    @After
    public void tearDown() {
        gateway.stop();
    }

    /** Jobs 4-5: connecting in IP mode loads the gateway's devices and opens the room view. */
    @Test
    public void ipModeLoadsDevicesThenRoomView() throws Exception {
        Intent next = Gw.login(Gw.host(gateway));
        assertEquals(RoomViewActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1, Global.gateway_uid);
        // This is a lower bound on the device count, not an exact one.
        assertEquals(true, Global.deviceList.size() >= 6);
    }
}
