package com.zenlavo.xhome;

import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zenlavo.xhome.activity.gateway.GatewayHomeActivity;
import com.zenlavo.xhome.models.GatewayModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.gateway.GatewayStub;

/**
 * The start (README): starts the stand-in gateway on a free port of 127.0.0.1, then launches the
 * app's launcher under Robolectric and prints what its screen shows. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        // Port 0 lets the stub pick a free port, which Gw.host reads back. Unlike Gw.start, this
        // does not empty Global or map a tunnel UID.
        GatewayStub g = GatewayStub.start(0);
        System.out.println("Stand-in gateway: " + Gw.host(g) + " (user " + Gw.USER + ", password " + Gw.PASSWORD + ")");
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.zenlavo.xhome");
        GatewayHomeActivity a = Robolectric.buildActivity(GatewayHomeActivity.class, launch).setup().get();
        System.out.println("[" + ((TextView) a.findViewById(R.id.title_gateway)).getText() + "]");
        System.out.println(((TextView) a.findViewById(R.id.comment_gateway)).getText());
        ListAdapter rows = ((ListView) a.findViewById(R.id.gateway_list)).getAdapter();
        // With the null check, the run prints no rows when the list has no adapter.
        for (int i = 0; rows != null && i < rows.getCount(); i++) {
            GatewayModel m = (GatewayModel) rows.getItem(i);
            System.out.println("  " + m.gateway_name + "  " + m.gateway_uid);
        }
        System.out.println("[Add gateway]");
        g.stop();
    }
}
