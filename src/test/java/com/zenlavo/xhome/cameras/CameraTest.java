package com.zenlavo.xhome.cameras;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IRegisterIOTCListener;
import com.zenlavo.xhome.Gw;
import com.zenlavo.xhome.R;
import com.zenlavo.xhome.activity.camera.CameraViewActivity;
import com.zenlavo.xhome.activity.mainview.CameraListActivity;
import com.zenlavo.xhome.activity.mainview.DeviceViewActivity;
import com.zenlavo.xhome.activity.mainview.RoomViewActivity;
import com.zenlavo.xhome.camera.CameraDevice;
import com.zenlavo.xhome.services.CameraService;
import com.zenlavo.xhome.services.DeviceEventsService;
import com.zenlavo.xhome.utils.Global;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.Base64;
import java.util.concurrent.Callable;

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
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.gateway.GatewayStub;

/** Jobs 26-28: the camera list, the camera view and fragment, and the camera service, on the camera stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraTest {
    static final String FRONT = "{\"display\":\"Front\",\"uid\":\"CAM1\",\"password\":\"pw1\"}";
    static final String LIVING = "{\"title\":\"Living\",\"icon_name\":\"\",\"targets\":[{\"ch\":1,\"dev\":2,\"if\":1}]";
    GatewayStub gateway;
    DeviceEventsService events;

    @Before
    public void setUp() throws Exception {
        gateway = Gw.start();
        System.setProperty("tutk.cameras", "CAM1:pw1,CAM2:pw2,CAM3:pw3");
        Global.cameraDevicesList.clear();
        Global.duplicatedCameraList.clear();
        // The system binds the screens to the events service.
        events = Gw.bindEvents();
    }

    @After
    public void tearDown() {
        // Streams and polls left running would reach into the next test.
        for (CameraDevice device : Global.cameraDevicesList) device.stopP2PCameraInThread();
        events.unsubscribeEvents();
        gateway.stop();
    }

    /** GET network.cgi?query on the stand-in gateway, as the admin. */
    private String gw(String query) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://" + Gw.host(gateway) + "/network.cgi?" + query).openConnection();
        c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString((Gw.USER + ":" + Gw.PASSWORD).getBytes()));
        InputStream in = c.getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int b; (b = in.read()) >= 0; ) out.write(b);
        return out.toString("UTF-8");
    }

    private void seed(String json) throws Exception {
        gw("jsonsetall=" + URLEncoder.encode(json, "UTF-8"));
    }

    /** The gateway's entry of a collection whose key has the value, or null. */
    private JSONObject stored(String collection, String key, String value) throws Exception {
        JSONArray list = new JSONObject(gw("jsongetall")).getJSONArray(collection);
        for (int i = 0; i < list.length(); i++) {
            if (list.getJSONObject(i).getString(key).equals(value)) return list.getJSONObject(i);
        }
        return null;
    }

    /** Logs in and runs the camera service the loader started, as the system would; returns the room view. */
    private RoomViewActivity login() throws Exception {
        Intent next = Gw.login(Gw.host(gateway));
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(CameraService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildService(CameraService.class, service).create().startCommand(0, 1);
        // Live views breathe forever: frames now come only when until lets one pass.
        ShadowChoreographer.setPaused(true);
        return Gw.open(RoomViewActivity.class, next);
    }

    /** Gw.until, letting one frame pass each round (idling alone never ends while a view breathes). */
    private static void until(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.call()) return;
            Thread.sleep(50);
        }
        throw new AssertionError("timed out waiting");
    }

    /** Lays the list out as the screen would and returns the row at the position. */
    private static View row(ListView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private static int rowOf(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount() - 1; i++) {
            if (((TextView) row(list, i).findViewById(R.id.camera_name)).getText().toString().equals(name)) return i;
        }
        throw new AssertionError("no row " + name);
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    private static CameraListActivity openList(Activity from) {
        return Gw.open(CameraListActivity.class, shadowOf(from).getNextStartedActivity());
    }

    /** Jobs 26-28: the service starts a device per camera; the drawer's list shows them live and a tap opens that one. */
    @Test
    public void drawerListShowsLiveViewsAndOpensTheTappedCamera() throws Exception {
        seed("{\"cameras\":[" + FRONT + ",{\"display\":\"Back\",\"uid\":\"CAM2\",\"password\":\"wrong\"}]}");
        RoomViewActivity room = login();
        assertEquals(2, Global.cameraDevicesList.size());
        room.onNavigationItemSelected(((NavigationView) room.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_camera));
        CameraListActivity screen = openList(room);
        ListView list = screen.findViewById(R.id.camera_list);
        assertEquals(3, list.getAdapter().getCount());
        final View front = row(list, rowOf(list, "Front")).findViewById(R.id.breath_view);
        until(() -> front.getAnimation() != null);
        // The camera refuses a wrong password: no frames, no breathing.
        assertNull(row(list, rowOf(list, "Back")).findViewById(R.id.breath_view).getAnimation());

        Global.selectedCamera = Global.cameraList.get("Back");
        row(list, rowOf(list, "Front")).findViewById(R.id.monitor).performClick();
        CameraViewActivity view = Gw.open(CameraViewActivity.class, shadowOf(screen).getNextStartedActivity());
        assertEquals("Front", ((TextView) view.findViewById(R.id.textView4)).getText().toString());
    }

    /** Job 27: the room's camera opens full screen; settings show the arrows, which pan the camera; zoom enlarges the picture; resumed, it is live again. */
    @Test
    public void roomCameraOpensFullViewWithArrowsAndZoom() throws Exception {
        seed("{\"rooms\":[" + LIVING + ",\"camera\":\"CAM1\",\"camera_password\":\"pw1\"}]}");
        RoomViewActivity room = login();
        until(() -> room.findViewById(R.id.monitor) != null);
        click(room, R.id.monitor);
        ActivityController<CameraViewActivity> full = Robolectric.buildActivity(CameraViewActivity.class, shadowOf(room).getNextStartedActivity()).setup();
        CameraViewActivity view = full.get();
        assertEquals("Living", ((TextView) view.findViewById(R.id.textView4)).getText().toString());

        final int[] answered = new int[1];
        Global.cameraDevicesList.get(0).getCamera().registerIOTCListener(new IRegisterIOTCListener() {
            public void receiveFrameData(Camera camera, int channel, Bitmap bmp) {
            }

            public void receiveFrameInfo(Camera camera, int channel, long bitRate, int frameRate, int online, int frames, int incomplete) {
            }

            public void receiveSessionInfo(Camera camera, int result) {
            }

            public void receiveChannelInfo(Camera camera, int channel, int result) {
            }

            public void receiveIOCtrlData(Camera camera, int channel, int type, byte[] data) {
                if (type == AVIOCTRLDEFs.IOTYPE_USER_IPCAM_PTZ_COMMAND + 1) answered[0]++;
            }
        });
        assertEquals(View.INVISIBLE, view.findViewById(R.id.arrow_layout).getVisibility());
        click(view, R.id.cameraSettings);
        assertEquals(View.VISIBLE, view.findViewById(R.id.arrow_layout).getVisibility());
        click(view, R.id.arrow_up);
        click(view, R.id.arrow_left);
        until(() -> answered[0] == 2);

        // The 640x360 picture fits a 640x640 view with black bands; zoomed in, it covers the top.
        View monitor = view.findViewById(R.id.monitor);
        monitor.layout(0, 0, 640, 640);
        Bitmap screen = Bitmap.createBitmap(640, 640, Bitmap.Config.ARGB_8888);
        until(() -> {
            monitor.draw(new Canvas(screen));
            return screen.getPixel(320, 320) != 0xff000000;
        });
        assertEquals(0xff000000, screen.getPixel(320, 10));
        click(view, R.id.img_zoom_in);
        click(view, R.id.img_zoom_in);
        monitor.draw(new Canvas(screen));
        assertTrue(screen.getPixel(320, 10) != 0xff000000);

        // Paused and resumed, the view shows the live video again.
        full.pause().resume();
        assertEquals(View.VISIBLE, view.findViewById(R.id.monitor).getVisibility());
    }

    /** Job 26: the list left before the events service answered closes; back on it, each row holds one live view. */
    @Test
    public void listLeftAtOnceAndResumedKeepsOneViewPerRow() throws Exception {
        seed("{\"cameras\":[" + FRONT + "]}");
        RoomViewActivity room = login();
        ActivityController<CameraListActivity> screen =
                Robolectric.buildActivity(CameraListActivity.class, new Intent(room, CameraListActivity.class)).create().start().resume();
        ListView list = screen.get().findViewById(R.id.camera_list);
        row(list, 0);
        screen.pause().resume();
        assertEquals(1, ((ViewGroup) row(list, 0).findViewById(R.id.camera_layout)).getChildCount());
    }

    /** Job 17: the device view's camera pager, swiped to the last camera and back, holds one view per page. */
    @Test
    public void devicePagerSwipedBackHoldsOneViewPerPage() throws Exception {
        seed("{\"cameras\":[" + FRONT + ",{\"display\":\"Back\",\"uid\":\"CAM2\",\"password\":\"pw2\"},"
                + "{\"display\":\"Side\",\"uid\":\"CAM3\",\"password\":\"pw3\"}]}");
        RoomViewActivity room = login();
        room.onNavigationItemSelected(((NavigationView) room.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_device_view));
        DeviceViewActivity devices = Gw.open(DeviceViewActivity.class, shadowOf(room).getNextStartedActivity());
        ViewPager pager = devices.findViewById(R.id.view_pager);
        until(() -> pager.getChildCount() == 2);
        pager.setCurrentItem(2, false);
        pager.setCurrentItem(0, false);
        assertEquals(2, pager.getChildCount());
    }

    /**
     * Job 26: the add row's dialog takes the name from the rooms, the UID from the QR scan or the LAN search, and
     * refuses a UID already listed; the new camera is saved on the gateway and joins the list, whose add row moves.
     */
    @Test
    public void addCameraThroughDialogRefusesDuplicateUid() throws Exception {
        seed("{\"cameras\":[" + FRONT + "],\"rooms\":[" + LIVING + "}]}");
        RoomViewActivity room = login();
        CameraListActivity screen = Gw.open(CameraListActivity.class, new Intent(room, CameraListActivity.class));
        ListView list = screen.findViewById(R.id.camera_list);
        // The add row's own tap and long press on the list do nothing.
        list.performItemClick(row(list, 1), 1, 1);
        assertFalse(list.getOnItemLongClickListener().onItemLongClick(list, row(list, 1), 1, 1));

        row(list, 1).findViewById(R.id.btn_assign_camera).performClick();
        Dialog add = ShadowDialog.getLatestDialog();
        AutoCompleteTextView name = add.findViewById(R.id.camera_name);
        name.setText((String) name.getAdapter().getItem(0));
        ((EditText) add.findViewById(R.id.camera_pwd)).setText("pw2");
        add.findViewById(R.id.btn_scanqr).performClick();
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "CAM1"));
        assertEquals("CAM1", ((EditText) add.findViewById(R.id.camera_uid)).getText().toString());
        add.findViewById(R.id.ok_btn).performClick();
        assertTrue(add.isShowing());
        assertEquals(1, new JSONObject(gw("jsongetall")).getJSONArray("cameras").length());

        add.findViewById(R.id.btn_lansearch).performClick();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        assertEquals("CAM2", ((EditText) add.findViewById(R.id.camera_uid)).getText().toString());
        add.findViewById(R.id.ok_btn).performClick();
        until(() -> Global.cameraList.containsKey("Living"));
        assertEquals("CAM2", stored("rooms", "title", "Living").getString("camera"));
        assertEquals("CAM2", Global.roomList.get("Living").camera.uid);
        assertEquals(2, Global.cameraDevicesList.size());
        assertEquals("ASSIGNED", ((TextView) row(list, rowOf(list, "Living")).findViewById(R.id.text_assign)).getText().toString());
        assertEquals(3, list.getChildCount());
    }

    /** The room view's camera button lists the cameras; ASSIGN puts the tapped one in the room. */
    private void assignFromRoomView(boolean gatewayGone) throws Exception {
        seed("{\"cameras\":[" + FRONT + "],\"rooms\":[" + LIVING + "}]}");
        RoomViewActivity room = login();
        click(room, R.id.btn_assign_camera);
        CameraListActivity screen = openList(room);
        if (gatewayGone) gateway.stop();
        row((ListView) screen.findViewById(R.id.camera_list), 0).findViewById(R.id.btn_assign).performClick();
        assertTrue(screen.isFinishing());
    }

    /** Jobs 16/26: a camera assigned from the room view is the room's camera on the gateway and in the app. */
    @Test
    public void assignCameraToRoomReadsBackFromGateway() throws Exception {
        assignFromRoomView(false);
        until(() -> Global.cameraList.containsKey("Living"));
        assertEquals("CAM1", stored("rooms", "title", "Living").getString("camera"));
        assertEquals("pw1", stored("rooms", "title", "Living").getString("camera_password"));
        assertEquals("CAM1", Global.roomList.get("Living").camera.uid);
    }

    /** A failed assignment says so, though the list has already closed. */
    @Test
    public void assignFailureIsReported() throws Exception {
        assignFromRoomView(true);
        until(() -> "Assign Camera to Room Failure".equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Job 26 delete, job 28 restart: a long press deletes a camera from the gateway, or takes a room's camera
     * out of its room (listed again as "Camera"); the service stops the old devices, whose views stop pulsing, and starts the new list.
     */
    @Test
    public void deleteCamerasAndServiceRestartsDevices() throws Exception {
        seed("{\"cameras\":[" + FRONT + "],\"rooms\":[" + LIVING + ",\"camera\":\"CAM2\",\"camera_password\":\"pw2\"}]}");
        RoomViewActivity room = login();
        final CameraDevice old = Global.cameraDevicesList.get(0);
        until(() -> old.getCamera().isSessionConnected());
        CameraListActivity screen = Gw.open(CameraListActivity.class, new Intent(room, CameraListActivity.class));
        ListView list = screen.findViewById(R.id.camera_list);
        final View breath = row(list, rowOf(list, "Front")).findViewById(R.id.breath_view);
        final CameraDevice front = ((CameraDevice.CameraSensorView) breath.getParent().getParent()).getCameraDevice();
        until(() -> breath.getAnimation() != null && breath.getAnimation().hasStarted());

        list.getOnItemLongClickListener().onItemLongClick(list, null, rowOf(list, "Front"), 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_btn).performClick();
        // The answer is taken as it comes, ahead of frames that would start the pulse again.
        for (long end = System.currentTimeMillis() + 10000; front.getCamera().isSessionConnected() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The stopped device's view stops pulsing.
        assertNull(breath.getAnimation());
        until(() -> !Global.cameraList.containsKey("Front"));
        assertNull(stored("cameras", "uid", "CAM1"));
        assertFalse(old.getCamera().isSessionConnected());
        assertEquals(1, Global.cameraDevicesList.size());

        list.getOnItemLongClickListener().onItemLongClick(list, null, rowOf(list, "Living"), 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_btn).performClick();
        until(() -> Global.cameraList.containsKey("Camera"));
        assertEquals("", stored("rooms", "title", "Living").getString("camera"));
        assertEquals("Camera", stored("cameras", "uid", "CAM2").getString("display"));
        assertEquals("CAM2", Global.cameraDevicesList.get(0).uid);
        assertEquals("Camera", ((TextView) row(list, 0).findViewById(R.id.camera_name)).getText().toString());
    }
}
