/*
 * Launches the manifest's launcher activity twice, with no gateway running. The first launch has
 * nothing saved, and its title reads gateway_connection. The second follows one gateway row
 * written through DBHandler; its list holds that row and its title reads gateways.
 */
package com.zenlavo.xhome;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.ListView;
import android.widget.TextView;

import com.zenlavo.xhome.activity.gateway.GatewayHomeActivity;
import com.zenlavo.xhome.models.GatewayModel;
import com.zenlavo.xhome.utils.DBHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GatewayHomeTest {

    /** Job 1: the launcher the manifest names lists the gateways saved in SQLite. */
    @Test
    public void launcherListsSavedGateways() throws Exception {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        Intent launch = pm.getLaunchIntentForPackage("com.zenlavo.xhome");
        GatewayHomeActivity empty = Robolectric.buildActivity(GatewayHomeActivity.class, launch).setup().get();
        assertEquals(empty.getString(R.string.gateway_connection), ((TextView) empty.findViewById(R.id.title_gateway)).getText().toString());

        new DBHandler(empty).add_gateway(new GatewayModel("Home", "127.0.0.1:1", Gw.USER, Gw.PASSWORD));
        // A second launch is built to show the saved row, and the first screen is not checked
        // again.
        GatewayHomeActivity a = Robolectric.buildActivity(GatewayHomeActivity.class, launch).setup().get();
        ListView list = a.findViewById(R.id.gateway_list);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(a.getString(R.string.gateways), ((TextView) a.findViewById(R.id.title_gateway)).getText().toString());
    }
}
