package com.zenlavo.xhome.rooms;

import static com.zenlavo.xhome.Gw.dialog;
import static com.zenlavo.xhome.Gw.ok;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.LineDataSet;
import com.zenlavo.xhome.Gw;
import com.zenlavo.xhome.R;
import com.zenlavo.xhome.activity.common.DeviceCategoryActivity;
import com.zenlavo.xhome.activity.common.RoomShowActivity;
import com.zenlavo.xhome.activity.common.SelectDeviceActivity;
import com.zenlavo.xhome.activity.device.DeviceAssignActivity;
import com.zenlavo.xhome.activity.device.DeviceCategoryDetailActivity;
import com.zenlavo.xhome.activity.device.DeviceHistoryActivity;
import com.zenlavo.xhome.activity.device.DeviceSearchActivity;
import com.zenlavo.xhome.activity.mainview.CameraListActivity;
import com.zenlavo.xhome.activity.mainview.DeviceManageActivitiy;
import com.zenlavo.xhome.activity.mainview.DeviceViewActivity;
import com.zenlavo.xhome.activity.mainview.RoomManageActivity;
import com.zenlavo.xhome.activity.mainview.RoomViewActivity;
import com.zenlavo.xhome.activity.room.RoomCreateActivity;
import com.zenlavo.xhome.activity.room.RoomDetailActivity;
import com.zenlavo.xhome.models.DeviceModel;
import com.zenlavo.xhome.models.EventLogger;
import com.zenlavo.xhome.models.RoomModel;
import com.zenlavo.xhome.services.CameraService;
import com.zenlavo.xhome.services.DeviceEventsService;
import com.zenlavo.xhome.utils.Global;
import com.zenlavo.xhome.widgets.ColorDimmerDialog;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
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
import org.robolectric.shadows.ShadowToast;

import stubs.gateway.GatewayStub;

/** Jobs 11-21: rooms and devices, from the room view and the drawer. */
@RunWith(RobolectricTestRunner.class)
public class RoomsTest {
    /** uid 8 siren, 9 curtain, 10 a switch whose last heartbeat is a day old. */
    static final String EXTRA = "[{\"code\":\"01860007\",\"uid\":8,\"battery\":100,\"channel\":[{\"chid\":1,\"functype\":25,\"name\":\"Siren\",\"ctrltype\":0,\"basicvalue\":0,\"sensorunit\":0,\"sensorvalue\":0}]},"
            + "{\"code\":\"01860008\",\"uid\":9,\"battery\":100,\"channel\":[{\"chid\":1,\"functype\":26,\"name\":\"Curtain\",\"ctrltype\":0,\"basicvalue\":10,\"sensorunit\":0,\"sensorvalue\":0}]},"
            + "{\"code\":\"01860009\",\"uid\":10,\"battery\":100,\"channel\":[{\"chid\":1,\"functype\":23,\"name\":\"Old Switch\",\"ctrltype\":23,\"basicvalue\":0,\"sensorunit\":0,\"sensorvalue\":0,\"lastbeattime\":\"%s\",\"lastbeattime_utc\":0}]}]";

    GatewayStub gateway;
    final List<DeviceEventsService> services = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        JSONObject seed = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/gateway.json")), "UTF-8"));
        JSONArray extra = new JSONArray(String.format(EXTRA, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() - 86400000L))));
        for (int i = 0; i < extra.length(); i++)
            seed.getJSONArray("devices").put(extra.get(i));
        File file = File.createTempFile("rooms", ".json");
        file.deleteOnExit();
        Files.write(file.toPath(), seed.toString().getBytes("UTF-8"));
        System.setProperty("gateway.seed", file.getPath());
        gateway = Gw.start();
        System.clearProperty("gateway.seed");
        DeviceEventsService.currentSeq = 0;
        bindEvents();
    }

    @After
    public void tearDown() throws Exception {
        // A screen left open keeps its service polling; it must not reload Global in later tests.
        for (DeviceEventsService service : services)
            service.unsubscribeEvents();
        // Lets a reload already under way finish before the next test fills Global.
        Thread.sleep(1000);
        gateway.stop();
    }

    /**
     * Job 11 and gap 6: the strip shows rooms with devices or a camera, camera rooms first; a tap
     * shows that room, and a room without a camera leaves the volume keys alone. When that room is
     * deleted elsewhere, the view moves to a room still there; when none is left, no devices show.
     */
    @Test
    public void roomViewShowsRoomsDevicesAndCamera() throws Exception {
        net("jsonsetall", "{\"cameras\":[{\"display\":\"Front\",\"uid\":\"CAM1\",\"password\":\"pw1\"}]}");
        room("Kitchen", "Kitchen", 5);
        room("Empty", "Bedroom");
        room("Living", "Living Room", 2, 3);
        net("jsonsetall", "{\"rooms\":[{\"title\":\"Living\",\"camera\":\"CAM1\",\"camera_password\":\"pw1\"}]}");
        RoomViewActivity view = Gw.open(RoomViewActivity.class, login());
        RecyclerView strip = view.findViewById(R.id.room_list);
        AdapterView<?> list = view.findViewById(R.id.device_list);
        assertEquals(2, strip.getAdapter().getItemCount());
        assertEquals("Living", title(strip, 0));
        assertEquals(2, list.getCount());
        assertEquals(View.VISIBLE, view.findViewById(R.id.camera_layout).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.btn_assign_camera).getVisibility());
        assertEquals("CAM1", Global.selectedCamera.uid);

        strip(strip, 1).performClick();
        assertEquals(1, list.getCount());
        assertEquals(5, ((DeviceModel) list.getItemAtPosition(0)).uid);
        assertEquals(View.VISIBLE, view.findViewById(R.id.btn_assign_camera).getVisibility());
        assertFalse(view.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));

        Gw.until(() -> {
            net("jsondel", "{\"rooms\":[{\"title\":\"Kitchen\"}]}");
            return strip.getAdapter().getItemCount() == 1;
        });
        assertEquals(2, list.getCount());
        Gw.until(() -> {
            net("jsondel", "{\"rooms\":[{\"title\":\"Living\"}]}");
            return list.getCount() == 0;
        });
    }

    /** Job 12: every kind of device is controlled from the room view; the gateway and the row follow. */
    @Test
    public void roomViewControlsEveryKind() throws Exception {
        room("Living", "Living Room", 2, 3, 5, 6, 7, 8, 9, 10);
        AdapterView<?> list = Gw.open(RoomViewActivity.class, login()).findViewById(R.id.device_list);
        controlAll(list, itemClicks(list));
    }

    /** Job 12 from the device view: each category of the strip in turn. */
    @Test
    public void deviceViewControlsEveryKind() throws Exception {
        DeviceViewActivity view = drawer(R.id.nav_device_view, DeviceViewActivity.class).get();
        RecyclerView strip = view.findViewById(R.id.devicecategory_list);
        for (int i = 0; i < strip.getAdapter().getItemCount(); i++) {
            strip(strip, i).performClick();
            AdapterView<?> list = view.findViewById(R.id.device_list);
            controlAll(list, valueClicks(list));
        }
    }

    /** Job 12 from a room's detail screen. */
    @Test
    public void roomDetailControlsEveryKind() throws Exception {
        room("Living", "Living Room", 2, 3, 5, 6, 7, 8, 9, 10);
        ActivityController<RoomManageActivity> manager = drawer(R.id.nav_room_manager, RoomManageActivity.class);
        ((AdapterView<?>) manager.get().findViewById(R.id.room_list)).performItemClick(null, 0, 0);
        AdapterView<?> list = next(manager, RoomDetailActivity.class).get().findViewById(R.id.device_list);
        controlAll(list, itemClicks(list));
    }

    /** Job 12 from each category's detail screen of the device manager. */
    @Test
    public void categoryDetailControlsEveryKind() throws Exception {
        ActivityController<DeviceManageActivitiy> manager = drawer(R.id.nav_device_manager, DeviceManageActivitiy.class);
        AdapterView<?> grid = manager.get().findViewById(R.id.category_list);
        assertEquals(6, grid.getCount());
        for (int i = 0; i < grid.getCount(); i++) {
            grid.performItemClick(null, i, i);
            AdapterView<?> list = next(manager, DeviceCategoryDetailActivity.class).get().findViewById(R.id.device_list);
            controlAll(list, valueClicks(list));
            manager.resume();
        }
    }

    /** The °C/°F rules and gap 8: the setpoint dialog converts on a unit switch; a sensor tap flips its unit locally. */
    @Test
    public void temperatureUnitsConvert() throws Exception {
        room("Living", "Living Room", 5, 6);
        RoomViewActivity view = Gw.open(RoomViewActivity.class, login());
        AdapterView<?> list = view.findViewById(R.id.device_list);
        Tap tap = itemClicks(list);
        tap.tap(position(list, 6, 34));
        dialog().findViewById(R.id.radio_fahren).performClick();
        assertEquals("Current Value is : 71°F", ((TextView) dialog().findViewById(R.id.value)).getText().toString());
        ok();
        Gw.until(() -> channel(6, 34).getInt("sensorvalue") == 210 && rowText(list, position(list, 6, 34)).equals("21.00°C"));
        assertEquals(1, channel(6, 34).getInt("sensorunit"));

        tap.tap(position(list, 5, 1));
        assertTrue(rowText(list, position(list, 5, 1)).startsWith("70."));
        assertTrue(rowText(list, position(list, 5, 1)).endsWith("°F"));
        assertEquals(215, channel(5, 1).getInt("sensorvalue"));
    }

    /** Job 13: the manager's grid deletes a room after a long press and OK; its devices are then in no room. */
    @Test
    public void roomManagerDeletesRoom() throws Exception {
        room("Kitchen", "Kitchen", 5);
        room("Living", "Living Room", 2, 3);
        AdapterView<?> grid = drawer(R.id.nav_room_manager, RoomManageActivity.class).get().findViewById(R.id.room_list);
        assertEquals(2, grid.getCount());
        int at = ((RoomModel) grid.getItemAtPosition(0)).title.equals("Living") ? 0 : 1;
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, at, at);
        ok();
        Gw.until(() -> grid.getCount() == 1);
        assertEquals("Kitchen", config().getJSONArray("rooms").getJSONObject(0).getString("title"));
        assertFalse(Global.roomList.containsKey("Living"));
        assertEquals("", Global.deviceList.get("1.2.1").desc);
    }

    /**
     * Job 13: a room deleted elsewhere while the delete dialog is open leaves the confirmed room
     * the one deleted; when the last room is deleted elsewhere, the grid empties.
     */
    @Test
    public void roomManagerFollowsRoomsDeletedElsewhere() throws Exception {
        room("Kitchen", "Kitchen", 5);
        room("Living", "Living Room", 2, 3);
        room("Hall", "Hallway");
        AdapterView<?> grid = drawer(R.id.nav_room_manager, RoomManageActivity.class).get().findViewById(R.id.room_list);
        assertEquals(3, grid.getCount());
        String first = ((RoomModel) grid.getItemAtPosition(0)).title, last = ((RoomModel) grid.getItemAtPosition(2)).title;
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, 1, 1);
        Gw.until(() -> {
            net("jsondel", "{\"rooms\":[{\"title\":\"" + first + "\"}]}");
            return grid.getCount() == 2;
        });
        ok();
        Gw.until(() -> grid.getCount() == 1);
        assertEquals(last, ((RoomModel) grid.getItemAtPosition(0)).title);
        assertEquals(last, config().getJSONArray("rooms").getJSONObject(0).getString("title"));

        Gw.until(() -> {
            net("jsondel", "{\"rooms\":[{\"title\":\"" + last + "\"}]}");
            return grid.getCount() == 0;
        });
    }

    /**
     * Job 14 and gap 7: a room of a grid type with a device picked by category; the device leaves
     * its old room on the gateway and in the app. A type from the image dialog, with no device.
     */
    @Test
    public void createRoomWithTypeAndDevices() throws Exception {
        room("Living", "Living Room", 2, 3);
        ActivityController<RoomManageActivity> manager = drawer(R.id.nav_room_manager, RoomManageActivity.class);
        manager.get().findViewById(R.id.addroom_layout).performClick();
        ActivityController<RoomCreateActivity> create = next(manager, RoomCreateActivity.class);
        ((EditText) create.get().findViewById(R.id.edit_name)).setText("Den");
        ((AdapterView<?>) create.get().findViewById(R.id.category_list)).performItemClick(null, 2, 2);
        create.get().findViewById(R.id.btn_assign).performClick();
        ActivityController<DeviceCategoryActivity> category = next(create, DeviceCategoryActivity.class);
        ((AdapterView<?>) category.get().findViewById(R.id.devicecategory_list)).performItemClick(null, 1, 1);
        SelectDeviceActivity select = next(category, SelectDeviceActivity.class).get();
        pick(select, 2);
        Gw.until(select::isFinishing);
        assertEquals(1, find(config().getJSONArray("rooms"), "Living").getJSONArray("targets").length());
        assertEquals(1, Global.roomList.get("Living").targetlist.size());
        create.resume();
        assertEquals(1, ((AdapterView<?>) create.get().findViewById(R.id.device_list)).getCount());
        create.get().findViewById(R.id.btn_save).performClick();
        Gw.until(create.get()::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(create.get()).getResultCode());
        JSONObject den = find(config().getJSONArray("rooms"), "Den");
        assertEquals("Bedroom", den.getString("icon_name"));
        assertEquals(2, den.getJSONArray("targets").getJSONObject(0).getInt("dev"));
        assertEquals("Den", Global.deviceList.get("1.2.1").desc);
        assertEquals(1, Global.roomList.get("Den").targetlist.size());

        manager.resume();
        manager.get().findViewById(R.id.addroom_layout).performClick();
        RoomCreateActivity second = next(manager, RoomCreateActivity.class).get();
        ((EditText) second.findViewById(R.id.edit_name)).setText("Cook");
        second.findViewById(R.id.room_image).performClick();
        ((NumberPicker) dialog().findViewById(R.id.picker)).setValue(4);
        ok();
        second.findViewById(R.id.btn_save).performClick();
        Gw.until(second::isFinishing);
        assertEquals("Kitchen", find(config().getJSONArray("rooms"), "Cook").getString("icon_name"));
        assertEquals(RoomDetailActivity.class.getName(), shadowOf(second).getNextStartedActivity().getComponent().getClassName());
    }

    /** Room names: an empty name and a taken one are refused before any request. */
    @Test
    public void roomNameMustBeGivenAndNew() throws Exception {
        room("Living", "Living Room", 2);
        ActivityController<RoomManageActivity> manager = drawer(R.id.nav_room_manager, RoomManageActivity.class);
        manager.get().findViewById(R.id.addroom_layout).performClick();
        RoomCreateActivity create = next(manager, RoomCreateActivity.class).get();
        create.findViewById(R.id.btn_save).performClick();
        assertEquals("Name can't be empty.", shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ((EditText) create.findViewById(R.id.edit_name)).setText("Living");
        create.findViewById(R.id.btn_save).performClick();
        assertEquals("This Room Already Exist.", shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(create.isFinishing());
        assertEquals(1, config().getJSONArray("rooms").length());
    }

    /**
     * Job 15 and gap 3: room detail removes a device after a long press (it is then in no room) and
     * adds one. A device in "Living Room" is offered a move to "Living", not shown as assigned.
     * With no devices left on the gateway, the detail lists none on return.
     */
    @Test
    public void roomDetailRemovesAndAddsDevices() throws Exception {
        room("Living", "Living Room", 2, 3);
        room("Living Room", "Living Room", 10);
        ActivityController<RoomManageActivity> manager = drawer(R.id.nav_room_manager, RoomManageActivity.class);
        ((AdapterView<?>) manager.get().findViewById(R.id.room_list)).performItemClick(null, 0, 0);
        ActivityController<RoomDetailActivity> detail = next(manager, RoomDetailActivity.class);
        AdapterView<?> list = detail.get().findViewById(R.id.device_list);
        assertEquals(2, list.getCount());
        int p = position(list, 2, 1);
        list.getOnItemLongClickListener().onItemLongClick(list, null, p, p);
        ok();
        Gw.until(() -> list.getCount() == 1);
        assertEquals(1, find(config().getJSONArray("rooms"), "Living").getJSONArray("targets").length());
        assertEquals("", Global.deviceList.get("1.2.1").desc);

        detail.get().findViewById(R.id.add_layout).performClick();
        ActivityController<DeviceCategoryActivity> category = next(detail, DeviceCategoryActivity.class);
        ((AdapterView<?>) category.get().findViewById(R.id.devicecategory_list)).performItemClick(null, 1, 1);
        SelectDeviceActivity select = next(category, SelectDeviceActivity.class).get();
        AdapterView<?> rows = select.findViewById(R.id.device_list);
        View other = rows.getAdapter().getView(position(rows, 10, 1), null, rows);
        assertEquals("Living Room", ((TextView) other.findViewById(R.id.device_desc)).getText().toString());
        assertEquals("REASSIGN", ((TextView) other.findViewById(R.id.assign_text)).getText().toString());
        pick(select, 2);
        Gw.until(select::isFinishing);
        detail.resume();
        assertEquals(2, list.getCount());
        assertEquals(2, find(config().getJSONArray("rooms"), "Living").getJSONArray("targets").length());
        assertEquals("Living", Global.deviceList.get("1.2.1").desc);
        assertEquals("ASSIGNED", ((TextView) rows.getAdapter().getView(position(rows, 2, 1), null, rows).findViewById(R.id.assign_text)).getText().toString());

        // The gateway loses every device and the app logs in again: the detail then lists none.
        detail.pause();
        while (new JSONObject(sdk("getdevice", 1)).getJSONArray("device").length() > 0)
            sdk("exclude", 1);
        login();
        detail.resume();
        assertEquals(0, list.getCount());
    }

    /** Job 16: the room view's camera button assigns a camera to the shown room. */
    @Test
    public void roomViewAssignsCameraToRoom() throws Exception {
        net("jsonsetall", "{\"cameras\":[{\"display\":\"Front\",\"uid\":\"CAM1\",\"password\":\"pw1\"}]}");
        room("Living", "Living Room", 2);
        ActivityController<RoomViewActivity> view = Robolectric.buildActivity(RoomViewActivity.class, login()).setup();
        view.get().findViewById(R.id.btn_assign_camera).performClick();
        assertEquals("Living", Global.current_room.title);
        CameraListActivity cameras = next(view, CameraListActivity.class).get();
        assignCamera(cameras.findViewById(R.id.camera_list));
        Gw.until(() -> Global.roomList.get("Living").camera != null);
        assertEquals("CAM1", find(config().getJSONArray("rooms"), "Living").getString("camera"));
        view.resume();
        assertEquals(View.GONE, view.get().findViewById(R.id.btn_assign_camera).getVisibility());
    }

    /** Job 16 and gap 5: the camera list's assign picks a room on RoomShowActivity; a failure says so. */
    @Test
    public void roomShowAssignsCameraOrSaysItFailed() throws Exception {
        net("jsonsetall", "{\"cameras\":[{\"display\":\"Front\",\"uid\":\"CAM1\",\"password\":\"pw1\"},{\"display\":\"Back\",\"uid\":\"CAM2\",\"password\":\"pw2\"}]}");
        room("Living", "Living Room", 2);
        room("Hall", "Hallway", 3);
        ActivityController<CameraListActivity> cameras = drawer(R.id.nav_camera, CameraListActivity.class);
        ListView rows = cameras.get().findViewById(R.id.camera_list);
        assignCamera(rows);
        String uid = Global.current_camera.uid;
        ActivityController<RoomShowActivity> show = next(cameras, RoomShowActivity.class);
        AdapterView<?> grid = show.get().findViewById(R.id.room_list);
        assertEquals(2, grid.getCount());
        String room = ((RoomModel) grid.getItemAtPosition(0)).title;
        grid.performItemClick(null, 0, 0);
        Gw.until(show.get()::isFinishing);
        assertEquals(uid, find(config().getJSONArray("rooms"), room).getString("camera"));
        assertEquals(uid, Global.roomList.get(room).camera.uid);
        assertEquals(uid, Global.cameraList.get(room).uid);

        cameras.resume();
        assignCamera(rows);
        show = next(cameras, RoomShowActivity.class);
        AdapterView<?> left = show.get().findViewById(R.id.room_list);
        assertEquals(1, left.getCount());
        gateway.stop();
        left.performItemClick(null, 0, 0);
        Gw.until(() -> "Assign Camera to Room Failure".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(show.get().isFinishing());
    }

    /**
     * Job 17 and gap 4: the device view's strip lists the categories that have devices, a tap
     * shows one, the pager has a page per camera; a data update keeps the strip as it was.
     */
    @Test
    public void deviceViewShowsCategoriesAndCameras() throws Exception {
        net("jsonsetall", "{\"cameras\":[{\"display\":\"Front\",\"uid\":\"CAM1\",\"password\":\"pw1\"},{\"display\":\"Back\",\"uid\":\"CAM2\",\"password\":\"pw2\"}]}");
        DeviceViewActivity view = drawer(R.id.nav_device_view, DeviceViewActivity.class).get();
        RecyclerView strip = view.findViewById(R.id.devicecategory_list);
        AdapterView<?> list = view.findViewById(R.id.device_list);
        assertEquals(6, strip.getAdapter().getItemCount());
        assertEquals("Light", categoryTitle(strip, 3));
        strip(strip, 3).performClick();
        assertEquals(2, list.getCount());
        assertTrue(position(list, 3, 1) >= 0 && position(list, 7, 1) >= 0);
        ViewPager pager = view.findViewById(R.id.view_pager);
        assertEquals(2, pager.getAdapter().getCount());

        Gw.until(() -> {
            net("jsonsetall", "{\"rooms\":[{\"title\":\"Extra\",\"icon_name\":\"Kitchen\"}]}");
            return Global.roomList.containsKey("Extra");
        });
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(6, strip.getAdapter().getItemCount());
    }

    /**
     * Job 12 on the device view while the list changes: a switch's reply that comes after a data
     * update refilled the list still reaches that switch; a row recycled for another device keeps
     * that device's status when the first one reports a change.
     */
    @Test
    public void deviceViewRowsFollowTheirDevices() throws Exception {
        DeviceViewActivity view = drawer(R.id.nav_device_view, DeviceViewActivity.class).get();
        strip(view.findViewById(R.id.devicecategory_list), 1).performClick();
        AdapterView<?> list = view.findViewById(R.id.device_list);
        // The main looper is held until the events service has reloaded and posted the data update.
        for (int i = 0; !Global.roomList.containsKey("Extra"); i++) {
            assertTrue(i < 200);
            if (i % 20 == 0)
                net("jsonsetall", "{\"rooms\":[{\"title\":\"Extra\",\"icon_name\":\"Kitchen\"}]}");
            Thread.sleep(50);
        }
        Thread.sleep(300);
        valueClicks(list).tap(position(list, 2, 1));
        Dialog progress = dialog();
        Gw.until(() -> !progress.isShowing());
        assertEquals(255, channel(2, 1).getInt("basicvalue"));
        assertEquals(255, Global.deviceList.get("1.2.1").basicvalue);
        assertEquals(0, Global.deviceList.get("1.4.1").basicvalue);
        assertEquals(0, Global.deviceList.get("1.5.1").basicvalue);

        strip(view.findViewById(R.id.devicecategory_list), 1).performClick();
        View row = list.getAdapter().getView(position(list, 2, 1), null, list);
        list.getAdapter().getView(position(list, 10, 1), row, list);
        get("/sdk.cgi?json=" + URLEncoder.encode("{\"control\":{\"cmd\":\"switch\",\"uid\":2,\"val\":0}}", "UTF-8"));
        // Held again until the event has reached the switch, so no layout rebinds it in between.
        for (int i = 0; Global.deviceList.get("1.2.1").basicvalue != 0; i++) {
            assertTrue(i < 200);
            Thread.sleep(50);
        }
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("OFFLINE", ((TextView) row.findViewById(R.id.device_value)).getText().toString());
    }

    /** Category detail and history left before their events service connects pause without a crash. */
    @Test
    public void deviceScreensPauseBeforeTheirServiceConnects() throws Exception {
        ActivityController<DeviceViewActivity> view = drawer(R.id.nav_device_view, DeviceViewActivity.class);
        AdapterView<?> list = view.get().findViewById(R.id.device_list);
        list.getAdapter().getView(0, null, list).findViewById(R.id.layout_left).performClick();
        Intent history = shadowOf(view.get()).getNextStartedActivity();
        Robolectric.buildActivity(DeviceHistoryActivity.class, history).create().start().resume().pause();

        view.get().onNavigationItemSelected(((NavigationView) view.get().findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_device_manager));
        ActivityController<DeviceManageActivitiy> manager = next(view, DeviceManageActivitiy.class);
        ((AdapterView<?>) manager.get().findViewById(R.id.category_list)).performItemClick(null, 0, 0);
        Intent detail = shadowOf(manager.get()).getNextStartedActivity();
        Robolectric.buildActivity(DeviceCategoryDetailActivity.class, detail).create().start().resume().pause();
    }

    /**
     * Job 18: device manager, category grid, category detail; rename a device there; exclude one,
     * and the room view no longer shows it.
     */
    @Test
    public void deviceManagerRenamesAndExcludes() throws Exception {
        room("Living", "Living Room", 2, 3, 10);
        ActivityController<DeviceManageActivitiy> manager = drawer(R.id.nav_device_manager, DeviceManageActivitiy.class);
        ((AdapterView<?>) manager.get().findViewById(R.id.category_list)).performItemClick(null, 3, 3);
        ActivityController<DeviceCategoryDetailActivity> detail = next(manager, DeviceCategoryDetailActivity.class);
        AdapterView<?> list = detail.get().findViewById(R.id.device_list);
        assertEquals(2, list.getCount());
        int p = position(list, 3, 1);
        list.getOnItemLongClickListener().onItemLongClick(list, null, p, p);
        ActivityController<DeviceAssignActivity> assign = next(detail, DeviceAssignActivity.class);
        assign.get().findViewById(R.id.btn_assign).performClick();
        ((EditText) assign.get().findViewById(R.id.edit_name)).setText("Lamp");
        assign.get().findViewById(R.id.btn_save).performClick();
        Gw.until(assign.get()::isFinishing);
        assertEquals("Lamp", config().getJSONObject("targetNames").getString("1.3.1"));
        detail.resume();
        Gw.until(() -> ((TextView) list.getAdapter().getView(position(list, 3, 1), null, list).findViewById(R.id.device_name)).getText().toString().equals("Lamp"));

        list.getOnItemLongClickListener().onItemLongClick(list, null, p, p);
        assign = next(detail, DeviceAssignActivity.class);
        assign.get().findViewById(R.id.btn_exclude).performClick();
        DeviceSearchActivity search = next(assign, DeviceSearchActivity.class).get();
        int devices = new JSONObject(sdk("getdevice", 1)).getJSONArray("device").length();
        search.findViewById(R.id.btn_exclude).performClick();
        Gw.until(() -> "Device excluded".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(devices - 1, new JSONObject(sdk("getdevice", 1)).getJSONArray("device").length());
        assertEquals("Exclude", ((Button) search.findViewById(R.id.btn_exclude)).getText().toString());
        bindEvents();
        AdapterView<?> rows = Gw.open(RoomViewActivity.class, new Intent()).findViewById(R.id.device_list);
        assertEquals(2, rows.getCount());
    }

    /**
     * Job 19: search includes a device in non-secure mode and lists it; a second search is stopped
     * while still setting the mode, and no include reaches the gateway; a third, whose include the
     * gateway refuses, stays stopped.
     */
    @Test
    public void deviceSearchIncludesAndStops() throws Exception {
        ActivityController<DeviceManageActivitiy> manager = drawer(R.id.nav_device_manager, DeviceManageActivitiy.class);
        manager.get().findViewById(R.id.adddevice_layout).performClick();
        DeviceSearchActivity search = next(manager, DeviceSearchActivity.class).get();
        Button button = search.findViewById(R.id.btn_search);
        AdapterView<?> list = search.findViewById(R.id.device_list);
        button.performClick();
        dialog().findViewById(R.id.cancel_btn).performClick();
        Gw.until(() -> button.getText().toString().equals("Setting mode..."));
        assertEquals(1, secure());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Gw.until(() -> list.getCount() == 1);
        assertEquals("PIR Sensor", ((DeviceModel) list.getItemAtPosition(0)).title);
        assertTrue(Global.deviceList.containsKey("1.11.1"));
        assertEquals(search.getString(R.string.search_again), button.getText().toString());

        button.performClick();
        ok();
        Gw.until(() -> button.getText().toString().equals("Setting mode..."));
        assertEquals(0, secure());
        int devices = new JSONObject(sdk("getdevice", 1)).getJSONArray("device").length();
        button.performClick();
        assertEquals(search.getString(R.string.search_again), button.getText().toString());
        assertEquals(View.INVISIBLE, search.findViewById(R.id.layout_countdown).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        Thread.sleep(1000);
        assertEquals(devices, new JSONObject(sdk("getdevice", 1)).getJSONArray("device").length());

        state().remove("include"); // the gateway now refuses to include
        button.performClick();
        ok();
        Gw.until(() -> button.getText().toString().equals("Setting mode..."));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Gw.until(() -> button.getText().toString().equals("Including Failed."));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(27)); // past the 30 s auto-stop
        assertEquals("Including Failed.", button.getText().toString());
    }

    /**
     * Job 20 and gaps 1-2: a long press on a device view row is consumed, so it opens the assign
     * screen only; the new name and room reach the gateway, and the row shows them on return.
     */
    @Test
    public void deviceAssignRenamesAndMoves() throws Exception {
        room("Living", "Living Room", 3);
        room("Kitchen", "Kitchen", 5);
        ActivityController<DeviceViewActivity> view = drawer(R.id.nav_device_view, DeviceViewActivity.class);
        strip(view.get().findViewById(R.id.devicecategory_list), 3).performClick();
        ListView list = view.get().findViewById(R.id.device_list);
        int p = position(list, 3, 1);
        assertTrue(list.getAdapter().getView(p, null, list).findViewById(R.id.layout_left).performLongClick());
        Intent started = shadowOf(view.get()).getNextStartedActivity();
        assertEquals(DeviceAssignActivity.class.getName(), started.getComponent().getClassName());
        assertNull(shadowOf(view.get()).getNextStartedActivity());

        view.pause();
        DeviceAssignActivity assign = Gw.open(DeviceAssignActivity.class, started);
        assertEquals("Assigned in Living", ((Button) assign.findViewById(R.id.btn_assign)).getText().toString());
        assign.findViewById(R.id.btn_assign).performClick();
        RecyclerView rooms = assign.findViewById(R.id.room_list);
        strip(rooms, title(rooms, 0).equals("Kitchen") ? 0 : 1).performClick();
        ((EditText) assign.findViewById(R.id.edit_name)).setText("Lamp");
        assign.findViewById(R.id.btn_save).performClick();
        Gw.until(assign::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(assign).getResultCode());
        assertEquals("Lamp", config().getJSONObject("targetNames").getString("1.3.1"));
        assertEquals(0, find(config().getJSONArray("rooms"), "Living").getJSONArray("targets").length());
        assertEquals(2, find(config().getJSONArray("rooms"), "Kitchen").getJSONArray("targets").length());

        shadowOf(view.get()).receiveResult(started, shadowOf(assign).getResultCode(), shadowOf(assign).getResultIntent());
        view.resume();
        View row = list.getAdapter().getView(p, null, list);
        assertEquals("Lamp", ((TextView) row.findViewById(R.id.device_name)).getText().toString());
        assertEquals("Kitchen", ((TextView) row.findViewById(R.id.device_desc)).getText().toString());
    }

    /** Job 21: the history screen charts the device's event log, point for point. */
    @Test
    public void deviceHistoryChartsTheEventLog() throws Exception {
        ActivityController<DeviceViewActivity> view = drawer(R.id.nav_device_view, DeviceViewActivity.class);
        EventLogger log = Global.deviceList.get("1.6.32").logger;
        int[] n = {0};
        // The fan is switched at the thermostat now and then (1, 3, 1, ...) until two changes are logged.
        Gw.until(() -> {
            if (n[0]++ % 10 == 0)
                get("/sdk.cgi?json=" + URLEncoder.encode("{\"control\":{\"cmd\":\"thermostatfan\",\"uid\":6,\"val\":" + n[0] % 4 + "}}", "UTF-8"));
            return log.getValueLogs(view.get()).size() >= 2;
        });
        RecyclerView strip = view.get().findViewById(R.id.devicecategory_list);
        strip(strip, strip.getAdapter().getItemCount() - 1).performClick();
        AdapterView<?> list = view.get().findViewById(R.id.device_list);
        list.getAdapter().getView(position(list, 6, 32), null, list).findViewById(R.id.layout_left).performClick();
        DeviceHistoryActivity history = next(view, DeviceHistoryActivity.class).get();
        List<String> values = log.getValueLogs(history);
        LineDataSet set = (LineDataSet) ((LineChart) history.findViewById(R.id.chart1)).getData().getDataSetByIndex(0);
        assertEquals(values.size(), set.getEntryCount());
        assertEquals(Float.parseFloat(values.get(values.size() - 1)), set.getEntryForIndex(0).getY(), 0f);
        assertEquals(Float.parseFloat(values.get(0)), set.getEntryForIndex(values.size() - 1).getY(), 0f);
        // The time axis labels the oldest and the newest point with their logged times, to the second.
        List<String> times = log.getTimeLogs(history);
        XAxis axis = ((LineChart) history.findViewById(R.id.chart1)).getXAxis();
        SimpleDateFormat hms = new SimpleDateFormat("HH:mm:ss");
        for (int i : new int[]{0, values.size() - 1})
            assertEquals(hms.format(new Date(Long.parseLong(times.get(values.size() - 1 - i)) * 1000)),
                    axis.getValueFormatter().getFormattedValue(set.getEntryForIndex(i).getX(), axis));
    }

    // ------------------------------------------------------------------ helpers

    interface Tap {
        void tap(int position);
    }

    /** Taps on a row, as a ListView with an item click listener takes them. */
    static Tap itemClicks(final AdapterView<?> list) {
        return p -> list.performItemClick(list.getAdapter().getView(p, null, list), p, p);
    }

    /** Taps on a row's value cell, as the device view and category detail take them. */
    static Tap valueClicks(final AdapterView<?> list) {
        return p -> list.getAdapter().getView(p, null, list).findViewById(R.id.layout_value).performClick();
    }

    /** Item p of a horizontal strip, bound, to tap or read. */
    static View strip(RecyclerView strip, int p) {
        RecyclerView.Adapter a = strip.getAdapter();
        RecyclerView.ViewHolder h = a.createViewHolder(strip, a.getItemViewType(p));
        a.bindViewHolder(h, p);
        return h.itemView;
    }

    static String title(RecyclerView strip, int p) {
        return ((TextView) strip(strip, p).findViewById(R.id.room_title)).getText().toString();
    }

    static String categoryTitle(RecyclerView strip, int p) {
        return ((TextView) strip(strip, p).findViewById(R.id.category_title)).getText().toString();
    }

    /** ASSIGN on the camera list's first camera in no room. */
    static void assignCamera(ListView rows) {
        for (int i = 0; i < rows.getCount() - 1; i++) {
            View row = rows.getAdapter().getView(i, null, rows);
            if (((TextView) row.findViewById(R.id.text_assign)).getText().toString().equals("ASSIGN")) {
                row.findViewById(R.id.btn_assign).performClick();
                return;
            }
        }
        throw new AssertionError("no camera to assign");
    }

    /** Assign on SelectDeviceActivity's row of device uid. */
    static void pick(SelectDeviceActivity select, int uid) {
        AdapterView<?> list = select.findViewById(R.id.device_list);
        list.getAdapter().getView(position(list, uid, 1), null, list).findViewById(R.id.assign_layout).performClick();
    }

    /** Logs in, opens the room view and the drawer's entry; returns the screen it starts. */
    <T extends Activity> ActivityController<T> drawer(int item, Class<T> type) throws Exception {
        ActivityController<RoomViewActivity> view = Robolectric.buildActivity(RoomViewActivity.class, login()).setup();
        view.get().onNavigationItemSelected(((NavigationView) view.get().findViewById(R.id.nav_view)).getMenu().findItem(item));
        return next(view, type);
    }

    /** The screen the given one started, set up with a fresh event service; the given one is paused. */
    <T extends Activity> ActivityController<T> next(ActivityController<?> from, Class<T> type) {
        Intent intent = shadowOf(from.get()).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        from.pause();
        bindEvents();
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** The event service the next screen binds, a new one each time as the system creates it. */
    void bindEvents() {
        services.add(Gw.bindEvents());
    }

    /** The gateway's secure-mode setting (zwnosecure), which it keeps to itself. */
    int secure() throws Exception {
        return state().optInt("zwnosecure", -1);
    }

    /** The gateway's own state, which it keeps to itself. */
    JSONObject state() throws Exception {
        Field state = GatewayStub.class.getDeclaredField("state");
        state.setAccessible(true);
        return (JSONObject) state.get(gateway);
    }

    /** Controls each kind of device the list shows; the gateway's value and the row's text follow. */
    void controlAll(AdapterView<?> list, Tap tap) throws Exception {
        control(list, tap, 2, 1, null, "basicvalue", 255, "ON");
        control(list, tap, 3, 1, () -> seekTo(70), "basicvalue", 70, "70%");
        control(list, tap, 9, 1, () -> seekTo(50), "basicvalue", 50, "50%");
        control(list, tap, 8, 1, () -> ((NumberPicker) dialog().findViewById(R.id.picker)).setValue(3), "basicvalue", 3, "Alarm off");
        control(list, tap, 6, 32, () -> dialog().findViewById(R.id.btn_right).performClick(), "sensorvalue", 2, "Low");
        control(list, tap, 6, 33, () -> dialog().findViewById(R.id.btn_right).performClick(), "sensorvalue", 2, "Cooling");
        control(list, tap, 6, 34, () -> seekTo(9), "sensorvalue", 240, "24.00°C");
        control(list, tap, 7, 1, () -> {
            seekTo(60);
            ((ColorDimmerDialog) dialog()).colorChanged(Color.rgb(10, 20, 30));
        }, "basicvalue", 60, "60%");
        if (position(list, 7, 1) >= 0)
            assertEquals(30, channel(7, 1).getJSONObject("switch_color").getJSONArray("comp_value").getJSONObject(4).getInt("value"));

        int old = position(list, 10, 1);
        if (old < 0)
            return;
        assertEquals("OFFLINE", rowText(list, old));
        tap.tap(old);
        assertEquals("Device offline", ShadowToast.getTextOfLatestToast());
        assertEquals(0, channel(10, 1).getInt("basicvalue"));
    }

    /** If the list shows the device: tap its row, set and OK its dialog; the gateway's field and the row follow. */
    void control(AdapterView<?> list, Tap tap, int uid, int chid, Runnable inDialog, String field, int value, String shows) throws Exception {
        int p = position(list, uid, chid);
        if (p < 0)
            return;
        tap.tap(p);
        if (inDialog != null) {
            inDialog.run();
            ok();
        }
        Gw.until(() -> channel(uid, chid).getInt(field) == value && rowText(list, position(list, uid, chid)).equals(shows));
    }

    static int position(AdapterView<?> list, int uid, int chid) {
        for (int i = 0; i < list.getCount(); i++) {
            DeviceModel d = (DeviceModel) list.getItemAtPosition(i);
            if (d.uid == uid && d.chid == chid)
                return i;
        }
        return -1;
    }

    static String rowText(AdapterView<?> list, int p) {
        return ((TextView) list.getAdapter().getView(p, null, list).findViewById(R.id.device_value)).getText().toString();
    }

    static void seekTo(int progress) {
        ((SeekBar) dialog().findViewById(R.id.seekBar)).setProgress(progress);
    }

    /** Logs in and runs the camera service the loader started; returns the room view's intent. */
    Intent login() throws Exception {
        Intent next = Gw.login(Gw.host(gateway));
        Intent service;
        while ((service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (service.getComponent().getClassName().equals(CameraService.class.getName()))
                Robolectric.buildService(CameraService.class, service).create().startCommand(0, 1);
        }
        return next;
    }

    /** A room on the gateway holding channel 1 of the given devices (all three thermostat channels for 6). */
    void room(String title, String type, int... devs) throws Exception {
        JSONArray targets = new JSONArray();
        for (int dev : devs) {
            for (int ch : dev == 6 ? new int[]{32, 33, 34} : new int[]{1})
                targets.put(new JSONObject().put("ch", ch).put("dev", dev).put("if", 1));
        }
        net("jsonsetall", new JSONObject().put("rooms", new JSONArray().put(new JSONObject().put("title", title).put("icon_name", type).put("targets", targets))).toString());
    }

    String net(String cmd, String value) throws Exception {
        return get("/network.cgi?" + cmd + (value == null ? "" : "=" + URLEncoder.encode(value, "UTF-8")));
    }

    String sdk(String cmd, int uid) throws Exception {
        return get("/sdk.cgi?json=" + URLEncoder.encode("{\"control\":{\"cmd\":\"" + cmd + "\",\"uid\":" + uid + "}}", "UTF-8"));
    }

    String get(String path) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://" + Gw.host(gateway) + path).openConnection();
        c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString((Gw.USER + ":" + Gw.PASSWORD).getBytes("UTF-8")));
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), "UTF-8");
        }
    }

    JSONObject config() throws Exception {
        return new JSONObject(net("jsongetall", null));
    }

    static JSONObject find(JSONArray list, String title) throws Exception {
        for (int i = 0; i < list.length(); i++) {
            if (list.getJSONObject(i).getString("title").equals(title))
                return list.getJSONObject(i);
        }
        return null;
    }

    /** The gateway's channel chid of device uid. */
    JSONObject channel(int uid, int chid) throws Exception {
        JSONArray channels = new JSONObject(sdk("getdevice", uid)).getJSONArray("device").getJSONObject(0).getJSONArray("channel");
        for (int i = 0; i < channels.length(); i++) {
            if (channels.getJSONObject(i).getInt("chid") == chid)
                return channels.getJSONObject(i);
        }
        throw new AssertionError("no channel " + chid + " on " + uid);
    }
}
