package com.zenlavo.xhome.gateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;

import com.google.zxing.client.android.Intents;
import com.zenlavo.xhome.Gw;
import com.zenlavo.xhome.R;
import com.zenlavo.xhome.activity.MainActivity;
import com.zenlavo.xhome.activity.gateway.AddGatewayActivity;
import com.zenlavo.xhome.activity.gateway.EditGatewayActivity;
import com.zenlavo.xhome.activity.gateway.GatewayHomeActivity;
import com.zenlavo.xhome.activity.mainview.CameraListActivity;
import com.zenlavo.xhome.activity.mainview.DeviceManageActivitiy;
import com.zenlavo.xhome.activity.mainview.DeviceViewActivity;
import com.zenlavo.xhome.activity.mainview.RoomManageActivity;
import com.zenlavo.xhome.activity.mainview.RoomViewActivity;
import com.zenlavo.xhome.activity.mainview.SelectSceneActivity;
import com.zenlavo.xhome.activity.mainview.SettingActivity;
import com.zenlavo.xhome.activity.device.DeviceSearchActivity;
import com.zenlavo.xhome.activity.wizard.WizardHomeActivity;
import com.zenlavo.xhome.activity.wizard.WizardStep1Activity;
import com.zenlavo.xhome.activity.wizard.WizardStep2Activity;
import com.zenlavo.xhome.activity.wizard.WizardStep3Activity;
import com.zenlavo.xhome.models.DeviceModel;
import com.zenlavo.xhome.models.GatewayModel;
import com.zenlavo.xhome.models.SceneModel;
import com.zenlavo.xhome.services.CameraService;
import com.zenlavo.xhome.services.DeviceEventsService;
import com.zenlavo.xhome.utils.DBHandler;
import com.zenlavo.xhome.utils.Global;
import com.zenlavo.xhome.utils.TutkUtils;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.ExecutorService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.gateway.GatewayStub;

/** Jobs 1-10: gateways, connecting, loading, auto login, drawer, status, events and the wizard. */
@RunWith(RobolectricTestRunner.class)
public class GatewayJobsTest {
    static final String SWITCH = "{\"ch\":1,\"dev\":2,\"if\":1}";
    GatewayStub gateway;
    DeviceEventsService events;
    Application app;
    final List<ActivityController<?>> screens = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        gateway = Gw.start();
        DeviceEventsService.currentSeq = 0;
        Arrays.fill(Global.MappingIndexList, 0);
    }

    @After
    public void tearDown() {
        for (ActivityController<?> c : screens)
            c.pause();
        if (events != null)
            events.unsubscribeEvents();
        if (Global.agent != null) {
            // the next test's launcher makes a new agent with itself as the callback, as at start
            Global.agent.mSelf = null;
            Global.agent.P2PTunnelAgentDeInitialize();
            Global.agent = null;
        }
        gateway.stop();
    }

    /** Jobs 1-3: add (empty field and duplicate refused, QR scan, LAN search), edit and delete in tbl_gateway. */
    @Test
    public void addEditAndDeleteGateways() throws Exception {
        GatewayHomeActivity home = Robolectric.buildActivity(GatewayHomeActivity.class).setup().get();
        home.findViewById(R.id.btn_addgateway).performClick();
        Intent addIntent = shadowOf(home).getNextStartedActivityForResult().intent;
        AddGatewayActivity add = Gw.open(AddGatewayActivity.class, addIntent);
        add.findViewById(R.id.btn_ok).performClick();
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("Gateway Name is missing"));

        add.findViewById(R.id.btn_scanqr).performClick();
        Intent scan = shadowOf(add).peekNextStartedActivityForResult().intent;
        shadowOf(add).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra(Intents.Scan.RESULT, Gw.host(gateway)));
        assertEquals(Gw.host(gateway), text(add, R.id.edit_uid));

        System.setProperty("tutk.cameras", Gw.TUNNEL_UID + ":pw");
        try {
            add.findViewById(R.id.btn_lansearch).performClick();
        } finally {
            System.clearProperty("tutk.cameras");
        }
        ListView found = ShadowAlertDialog.getLatestAlertDialog().getListView();
        found.performItemClick(found.getChildAt(0), 0, 0);
        assertEquals(Gw.TUNNEL_UID, text(add, R.id.edit_uid));

        ((EditText) add.findViewById(R.id.edit_gatewayname)).setText("Home");
        ((EditText) add.findViewById(R.id.edit_userid)).setText(Gw.USER);
        ((EditText) add.findViewById(R.id.edit_password)).setText(Gw.PASSWORD);
        add.findViewById(R.id.btn_ok).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
        shadowOf(home).receiveResult(addIntent, Activity.RESULT_OK, null);
        ListView list = home.findViewById(R.id.gateway_list);
        assertEquals(1, list.getAdapter().getCount());

        AddGatewayActivity again = Gw.open(AddGatewayActivity.class, addIntent);
        for (int id : new int[]{R.id.edit_gatewayname, R.id.edit_uid, R.id.edit_userid, R.id.edit_password})
            ((EditText) again.findViewById(id)).setText(Gw.TUNNEL_UID);
        again.findViewById(R.id.btn_ok).performClick();
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("already exist"));
        assertEquals(1, new DBHandler(app).getAll_gateway().size());

        menu(list, R.id.edit);
        Intent editIntent = shadowOf(home).getNextStartedActivityForResult().intent;
        EditGatewayActivity edit = Gw.open(EditGatewayActivity.class, editIntent);
        ((EditText) edit.findViewById(R.id.edit_uid)).setText(Gw.host(gateway));
        edit.findViewById(R.id.btn_save).performClick();
        shadowOf(home).receiveResult(editIntent, Activity.RESULT_OK, null);
        GatewayModel saved = new DBHandler(app).getAll_gateway().get(0);
        assertEquals(Gw.host(gateway), saved.gateway_uid);
        assertEquals("Home", saved.gateway_name);

        menu(list, R.id.delete);
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_btn).performClick();
        assertEquals(0, new DBHandler(app).getAll_gateway().size());
        assertEquals(0, list.getAdapter().getCount());
    }

    /** Job 4: a tunnel UID of the wrong length is refused with a message, and the list still connects. */
    @Test
    public void wrongUidLengthLeavesListUsable() throws Exception {
        DBHandler db = new DBHandler(app);
        db.add_gateway(new GatewayModel("Short", "XHGW0STUB", Gw.USER, Gw.PASSWORD));
        db.add_gateway(new GatewayModel("Home", Gw.host(gateway), Gw.USER, Gw.PASSWORD));
        GatewayHomeActivity home = Robolectric.buildActivity(GatewayHomeActivity.class).setup().get();
        tap(home, 0);
        assertEquals("Gateway ID length must be 20 characters", ShadowToast.getTextOfLatestToast());
        tap(home, 1);
        assertEquals(MainActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    /** Job 4: a wrong password through the tunnel (-30008) says so and closes the progress dialog. */
    @Test
    public void refusedTunnelLoginSaysSo() throws Exception {
        new DBHandler(app).add_gateway(new GatewayModel("Home", Gw.TUNNEL_UID, Gw.USER, "wrong"));
        GatewayHomeActivity home = Robolectric.buildActivity(GatewayHomeActivity.class).setup().get();
        tap(home, 0);
        final Dialog progress = ShadowDialog.getLatestDialog();
        Gw.until(() -> "Authentication error".equals(ShadowToast.getTextOfLatestToast()) && !progress.isShowing());
        assertEquals(null, shadowOf(home).getNextStartedActivity());
        assertTrue(Global.SID < 0);
    }

    /** Job 4: a wrong password in IP mode says so on the loader, and OK returns to a usable gateway list. */
    @Test
    public void refusedIpLoginSaysSo() throws Exception {
        new DBHandler(app).add_gateway(new GatewayModel("Home", Gw.host(gateway), Gw.USER, "wrong"));
        GatewayHomeActivity home = Robolectric.buildActivity(GatewayHomeActivity.class).setup().get();
        tap(home, 0);
        MainActivity loader = Robolectric.buildActivity(MainActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        Gw.until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        GatewayHomeActivity back = Gw.open(GatewayHomeActivity.class, shadowOf(loader).getNextStartedActivity());
        tap(back, 0);
        assertEquals(MainActivity.class.getName(), shadowOf(back).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Jobs 4-5 in tunnel mode: the UID connects through the tunnel, the loader fills Global from
     * the mapped local port; both mappings are recorded and cleared when the gateway vanishes.
     */
    @Test
    public void tunnelModeConnectsAndCleansUpMappings() throws Exception {
        Intent next = Gw.login(Gw.TUNNEL_UID);
        assertEquals(RoomViewActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(Global.GATEWAY_SDKURL.startsWith("http://127.0.0.1:") && !Global.GATEWAY_SDKURL.contains(":" + gateway.port() + "/"));
        assertTrue(Global.deviceList.containsKey("1.6.34"));
        assertEquals(2, mappings());
        assertTrue(http(Global.ROUTER_URL + "AppGetAllWifi?").contains("XHome-2G"));

        gateway.stop();
        Gw.until(() -> Global.SID == -1 && mappings() == 0);
        assertEquals("Disconnected from gateway", ShadowToast.getTextOfLatestToast());
    }

    /** Job 6: with auto_login and the saved gateway in system_setting, the launcher connects at once. */
    @Test
    public void autoLoginConnectsAtOnce() throws Exception {
        app.getSharedPreferences("system_setting", 0).edit().putBoolean("auto_login", true)
                .putString("gateway_name", "Home").putString("gateway_uid", Gw.host(gateway))
                .putString("user_id", Gw.USER).putString("user_password", Gw.PASSWORD).commit();
        GatewayHomeActivity home = Robolectric.buildActivity(GatewayHomeActivity.class).setup().get();
        assertEquals(MainActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertEquals(Gw.host(gateway), Global.current_gateway.gateway_uid);
        assertTrue(home.isFinishing());
    }

    /**
     * Jobs 5 and 10: an empty gateway opens the wizard, which creates a room, includes a device,
     * names it and assigns it to the room its spinner shows, then opens the room view; a room type
     * or room whose drop-down row was only touched is not taken.
     */
    @Test
    public void emptyGatewayRunsTheWizard() throws Exception {
        WizardStep2Activity step2 = wizardStep2(emptyGateway(true));
        ListView found = include(step2);
        assertEquals("", Global.deviceList.get("1.2.1").scenedesc);
        found.getAdapter().getView(0, null, found).findViewById(R.id.connect_layout).performClick();

        ActivityController<WizardStep3Activity> c3 = open(WizardStep3Activity.class, shadowOf(step2).getNextStartedActivity());
        WizardStep3Activity step3 = c3.get();
        step3.findViewById(R.id.btn_create_room).performClick();
        c3.pause();
        WizardStep1Activity create = open(WizardStep1Activity.class, shadowOf(step3).getNextStartedActivity()).get();
        ((EditText) create.findViewById(R.id.edit_name)).setText("Attic");
        Spinner types = create.findViewById(R.id.spinner);
        touch(types, 3); // a row touched, and the list closed with the first type still chosen
        create.findViewById(R.id.btn_continue).performClick();
        Gw.until(create::isFinishing);
        c3.resume();
        Spinner rooms = step3.findViewById(R.id.spinner);
        rooms.setSelection(1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        touch(rooms, 0);
        String shown = (String) rooms.getSelectedItem();
        ((EditText) step3.findViewById(R.id.edit_name)).setText("Motion");
        step3.findViewById(R.id.btn_finish).performClick();
        assertEquals(RoomViewActivity.class.getName(), started(step3).getComponent().getClassName());
        JSONObject config = new JSONObject(network("jsongetall", ""));
        assertEquals("Motion", config.getJSONObject("targetNames").getString("1.2.1"));
        for (int i = 0; i < 2; i++) {
            JSONObject room = config.getJSONArray("rooms").getJSONObject(i);
            assertEquals(room.getString("title").equals(shown), room.getJSONArray("targets").toString().contains("\"dev\":2"));
            if (room.getString("title").equals("Attic"))
                assertEquals(types.getSelectedItem(), room.getString("icon_name"));
        }

        // a device included from device search has an empty scene list too
        found = include(Gw.open(DeviceSearchActivity.class, new Intent(app, DeviceSearchActivity.class)));
        assertEquals("", Global.deviceList.get("1.3.1").scenedesc);
    }

    /**
     * Job 10: step 3 with no room yet asks for one; a search stopped while setting the mode sends
     * no include, and one whose include the gateway refuses stays stopped.
     */
    @Test
    public void wizardWithoutRoomsAndStoppedSearches() throws Exception {
        Intent next = emptyGateway(false);
        WizardStep3Activity noRooms = open(WizardStep3Activity.class, new Intent(app, WizardStep3Activity.class)).get();
        noRooms.findViewById(R.id.btn_finish).performClick();
        assertEquals("Room is not selected.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        WizardStep2Activity step2 = wizardStep2(next);
        final Button search = step2.findViewById(R.id.btn_search);
        search.performClick();
        Gw.ok();
        Gw.until(() -> search.getText().toString().equals("Setting mode..."));
        search.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(step2.getString(R.string.search_again), search.getText().toString());

        search.performClick();
        Gw.ok();
        Gw.until(() -> search.getText().toString().equals("Setting mode..."));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Gw.until(() -> search.getText().toString().equals("Including Failed."));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(27)); // past the 30 s auto-stop
        assertEquals("Including Failed.", search.getText().toString());
    }

    /** Job 7: each drawer entry opens its screen; logout and Back twice go back to the gateway list. */
    @Test
    public void drawerEntriesAndLogout() throws Exception {
        Intent next = Gw.login(Gw.host(gateway));
        services();
        app.getSharedPreferences("system_setting", 0).edit().putBoolean("auto_login", true).commit();
        RoomViewActivity room = open(RoomViewActivity.class, next).get();
        android.view.Menu menu = ((NavigationView) room.findViewById(R.id.nav_view)).getMenu();
        int[] ids = {R.id.nav_device_view, R.id.nav_scenes, R.id.nav_camera, R.id.nav_room_manager, R.id.nav_device_manager, R.id.nav_settings, R.id.nav_logout};
        Class<?>[] opened = {DeviceViewActivity.class, SelectSceneActivity.class, CameraListActivity.class, RoomManageActivity.class,
                DeviceManageActivitiy.class, SettingActivity.class, GatewayHomeActivity.class};
        for (int i = 0; i < ids.length; i++) {
            menu.performIdentifierAction(ids[i], 0);
            assertEquals(opened[i].getName(), shadowOf(room).getNextStartedActivity().getComponent().getClassName());
        }
        assertFalse(app.getSharedPreferences("system_setting", 0).getBoolean("auto_login", true));

        RoomViewActivity again = open(RoomViewActivity.class, next).get();
        again.onBackPressed();
        assertEquals("Click again to logout this gateway", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(again).getNextStartedActivity());
        again.onBackPressed();
        assertEquals(GatewayHomeActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Job 8: when the tunnel's gateway vanishes, a drawer screen (paused once before) turns its light
     * red with the Disconnected dialog, and a failed reconnect leaves it so; Reconnect once the
     * gateway is back turns it green, with the gateway and its router mapped again.
     */
    @Test
    public void lostTunnelShowsDisconnectedThenReconnects() throws Exception {
        hall("");
        Intent next = Gw.login(Gw.TUNNEL_UID);
        services();
        ActivityController<RoomViewActivity> c = open(RoomViewActivity.class, next);
        c.pause().resume();
        ImageView light = c.get().findViewById(R.id.gateway_status);
        int port = gateway.port();
        gateway.stop();
        Gw.until(() -> disconnectedDialogs() == 2);
        assertEquals(R.drawable.ic_breath_red, shadowOf(light.getDrawable()).getCreatedFromResId());

        gateway = GatewayStub.start(port);
        reconnect();
        final Dialog connecting = ShadowDialog.getLatestDialog();
        Gw.until(() -> !connecting.isShowing());
        assertEquals(R.drawable.ic_breath_green, shadowOf(light.getDrawable()).getCreatedFromResId());
        assertEquals(2, mappings());
        assertTrue(http(Global.ROUTER_URL + "AppGetAllWifi?").contains("XHome-2G"));
    }

    /**
     * Job 8 in IP mode: the light is green once connected; a network loss turns it red with the
     * Disconnected dialog, and Reconnect with the network back turns it green and closes the dialog.
     */
    @Test
    public void ipModeLightAndReconnect() throws Exception {
        Intent next = Gw.login(Gw.host(gateway));
        services();
        ImageView light = open(RoomViewActivity.class, next).get().findViewById(R.id.gateway_status);
        assertEquals(R.drawable.ic_breath_green, shadowOf(light.getDrawable()).getCreatedFromResId());
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
        Gw.until(() -> disconnectedDialogs() == 1);
        assertEquals(R.drawable.ic_breath_red, shadowOf(light.getDrawable()).getCreatedFromResId());
        reconnect();
        final Dialog connecting = ShadowDialog.getLatestDialog();
        Gw.until(() -> !connecting.isShowing());
        assertEquals(R.drawable.ic_breath_green, shadowOf(light.getDrawable()).getCreatedFromResId());
    }

    /**
     * Job 9: a gateway event updates the device's value and event log; polling goes on after a
     * network loss and Reconnect, and each poll queues only the next one.
     */
    @Test
    public void eventsUpdateDevicesAndPollingSurvivesReconnect() throws Exception {
        hall("");
        Intent next = Gw.login(Gw.TUNNEL_UID);
        services();
        sdk("{\"cmd\":\"switch\",\"uid\":3,\"val\":10}");
        final RoomViewActivity room = open(RoomViewActivity.class, next).get();
        Gw.until(() -> DeviceEventsService.currentSeq == 1);
        final DeviceModel sw = Global.deviceList.get("1.2.1");
        sdk("{\"cmd\":\"switch\",\"uid\":2,\"val\":255}");
        Gw.until(() -> sw.basicvalue == 255 && sw.logger.getLogs(room).size() == 1);

        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
        Gw.until(() -> disconnectedDialogs() == 1);
        Thread.sleep(2000); // polls that find no connection
        reconnect();
        Gw.until(() -> TutkUtils.getInstance(app).isConnected());
        sdk("{\"cmd\":\"switch\",\"uid\":2,\"val\":0}");
        Gw.until(() -> sw.basicvalue == 0);
        Field executor = DeviceEventsService.class.getDeclaredField("executorService");
        executor.setAccessible(true);
        assertTrue(((ExecutorService) executor.get(events)).shutdownNow().size() <= 1);
    }

    /**
     * Jobs 5 and 9: the loader and the reload on a changed configuration (dat_ts) keep the schedule
     * of a macro whose name holds "_"; after the reload a device out of its room has none, and its
     * scene list holds each scene once; a screen left during a reload does not break it.
     */
    @Test
    public void configChangeReloadsGroups() throws Exception {
        hall(",\"scenes\":[{\"title\":\"Night\",\"icon_name\":\"\",\"comps\":[{\"target\":" + SWITCH + ",\"value\":255}]}],"
                + "\"macros\":[{\"title\":\"Wake_Up\",\"enabled\":1}],\"schedules\":[{\"title\":\"!@_mix_Wake_Up\",\"macro\":\"Wake_Up\"}]");
        Intent next = Gw.login(Gw.host(gateway));
        assertTrue(Global.scheduleList.containsKey("!@_mix_Wake_Up"));
        assertEquals("Hall", Global.deviceList.get("1.2.1").desc);
        services();
        sdk("{\"cmd\":\"switch\",\"uid\":3,\"val\":10}");
        ActivityController<RoomViewActivity> c = open(RoomViewActivity.class, next);
        Gw.until(() -> DeviceEventsService.currentSeq == 1);
        network("jsondel", "{\"rooms\":[{\"title\":\"Hall\",\"targets\":[" + SWITCH + "]}]}");
        Gw.until(() -> Global.roomList.containsKey("Hall") && Global.roomList.get("Hall").targetlist.isEmpty()
                && Global.scheduleList.containsKey("!@_mix_Wake_Up"));
        assertEquals("", Global.deviceList.get("1.2.1").desc);
        assertEquals("Night,", Global.deviceList.get("1.2.1").scenedesc);
        assertTrue(network("jsongetall", "").contains("!@_mix_Wake_Up"));

        // the screen is left while the reload that a status broadcast starts is still running
        final SceneModel night = Global.sceneList.get("Night");
        LocalBroadcastManager.getInstance(app).sendBroadcastSync(new Intent(DeviceEventsService.GATEWAY_STATUS_ACTION).putExtra("status", true));
        c.pause();
        Gw.until(() -> Global.sceneList.get("Night") != night);
        c.resume();
    }

    /** The services the app starts: the events service it binds, and the camera service the loader started. */
    private void services() {
        events = Gw.bindEvents();
        Intent camera = shadowOf(app).getNextStartedService();
        assertEquals(CameraService.class.getName(), camera.getComponent().getClassName());
        Robolectric.buildService(CameraService.class, camera).create().startCommand(0, 1);
    }

    /** Loads an empty gateway (refusing to include unless told); returns the wizard it opens. */
    private Intent emptyGateway(boolean includes) throws Exception {
        gateway.stop();
        File seed = new File(getClass().getResource("/gateway/empty.json").toURI());
        if (!includes) {
            JSONObject refusing = new JSONObject(new String(Files.readAllBytes(seed.toPath()), StandardCharsets.UTF_8));
            refusing.remove("include");
            seed = File.createTempFile("refusing", ".json");
            seed.deleteOnExit();
            Files.write(seed.toPath(), refusing.toString().getBytes(StandardCharsets.UTF_8));
        }
        System.setProperty("gateway.seed", seed.getPath());
        try {
            gateway = Gw.start();
        } finally {
            System.clearProperty("gateway.seed");
        }
        Intent next = Gw.login(Gw.host(gateway));
        assertEquals(WizardHomeActivity.class.getName(), next.getComponent().getClassName());
        services();
        return next;
    }

    /** Opens the wizard; creates room Lounge in step 1 and returns step 2. */
    private WizardStep2Activity wizardStep2(Intent next) throws Exception {
        ActivityController<WizardHomeActivity> wizard = Robolectric.buildActivity(WizardHomeActivity.class, next).setup();
        WizardHomeActivity home = wizard.get();
        home.findViewById(R.id.btn_start).performClick();
        wizard.pause();
        WizardStep1Activity step1 = open(WizardStep1Activity.class, shadowOf(home).getNextStartedActivity()).get();
        ((EditText) step1.findViewById(R.id.edit_name)).setText("Lounge");
        step1.findViewById(R.id.btn_continue).performClick();
        return open(WizardStep2Activity.class, started(step1)).get();
    }

    /** Touches a row of the spinner's drop-down list without choosing it. */
    private static void touch(Spinner spinner, int row) {
        spinner.getAdapter().getDropDownView(row, null, spinner).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
    }

    /** Starts a search (secure mode) on a wizard step 2 or device search screen; returns its list once a device is in. */
    private static ListView include(Activity screen) throws Exception {
        screen.findViewById(R.id.btn_search).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_btn).performClick();
        final Button search = screen.findViewById(R.id.btn_search);
        Gw.until(() -> search.getText().toString().equals("Setting mode..."));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        final ListView found = screen.findViewById(R.id.device_list);
        Gw.until(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return found.getAdapter().getCount() == 1;
        });
        return found;
    }

    private static Intent started(final Activity a) throws Exception {
        final Intent[] next = new Intent[1];
        Gw.until(() -> (next[0] = shadowOf(a).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Taps Reconnect on the Disconnected dialog. */
    private static void reconnect() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Builds and sets up a drawer screen; tearDown pauses it so that it stops following the status. */
    private <T extends Activity> ActivityController<T> open(Class<T> type, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        screens.add(c);
        return c;
    }

    private static int disconnectedDialogs() {
        int n = 0;
        for (Dialog d : ShadowDialog.getShownDialogs())
            n += d instanceof AlertDialog ? 1 : 0;
        return n;
    }

    /** Sets up room Hall with the switch (device 2) on the gateway, plus the given further config. */
    private void hall(String more) throws Exception {
        network("jsonsetall", "{\"rooms\":[{\"title\":\"Hall\",\"icon_name\":\"\",\"targets\":[" + SWITCH + "]}]" + more + "}");
    }

    private String sdk(String control) throws Exception {
        return http("http://" + Gw.host(gateway) + "/sdk.cgi?json=" + URLEncoder.encode("{\"control\":" + control + "}", "UTF-8"));
    }

    private String network(String cmd, String value) throws Exception {
        return http("http://" + Gw.host(gateway) + "/network.cgi?" + cmd + (value.isEmpty() ? "" : "=" + URLEncoder.encode(value, "UTF-8")));
    }

    private static void tap(GatewayHomeActivity home, int row) {
        ListView list = home.findViewById(R.id.gateway_list);
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
    }

    private static int mappings() {
        int n = 0;
        for (int m : Global.MappingIndexList)
            n += m;
        return n;
    }

    /** GET with the gateway's Basic auth; returns the body. */
    private static String http(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString((Gw.USER + ":" + Gw.PASSWORD).getBytes(StandardCharsets.US_ASCII)));
        try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            return s.hasNext() ? s.next() : "";
        }
    }

    /** Opens the first row's popup menu and picks the item. */
    private void menu(ListView list, int item) {
        list.getAdapter().getView(0, null, list).findViewById(R.id.popup_menu).performClick();
        ListView items = (ListView) shadowOf(app).getLatestPopupWindow().getContentView();
        int at = item == R.id.edit ? 0 : 1;
        items.performItemClick(items.getAdapter().getView(at, null, items), at, at);
    }

    private static String text(Activity a, int id) {
        return ((EditText) a.findViewById(id)).getText().toString();
    }
}
