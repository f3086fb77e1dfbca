/*
 * Shows a horizontal strip of rooms taken from Global.roomList and, for the selected room, its
 * devices from Global.deviceList together with either a camera fragment or an assign-camera
 * button. The rooms are rebuilt on each resume, and again whenever DeviceEventsService reports a
 * data update while it is bound. Tapping a device either toggles it, changes a local display unit,
 * or opens a control dialog. A dialog's OK handler sends a request through HttpServiceManager, and
 * a ServiceListener callback applies the result. The handlers and callbacks share selected_model
 * and device_value, and on success they write the new value into both the model and the
 * Global.deviceList entry keyed "gateway.device.channel".
 */
package com.zenlavo.xhome.activity.mainview;

import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import com.zenlavo.xhome.R;
import com.zenlavo.xhome.activity.BaseDrawerActivity;
import com.zenlavo.xhome.activity.camera.CameraFragment;
import com.zenlavo.xhome.activity.device.DeviceAssignActivity;
import com.zenlavo.xhome.adapters.DeviceAdapter;
import com.zenlavo.xhome.adapters.HorizontalRoomAdapter;
import com.zenlavo.xhome.adapters.StartPagerAdapter;
import com.zenlavo.xhome.interfaces.HorizontalListItemClickListener;
import com.zenlavo.xhome.models.DeviceModel;
import com.zenlavo.xhome.models.RoomModel;
import com.zenlavo.xhome.models.Sensor;
import com.zenlavo.xhome.models.TargetModel;
import com.zenlavo.xhome.services.DeviceEventsService;
import com.zenlavo.xhome.services.ENUM;
import com.zenlavo.xhome.services.HttpServiceManager;
import com.zenlavo.xhome.services.ServiceListener;
import com.zenlavo.xhome.utils.Constants;
import com.zenlavo.xhome.utils.Global;
import com.zenlavo.xhome.utils.Utils;
import com.zenlavo.xhome.widgets.CirclePageIndicator;
import com.zenlavo.xhome.widgets.ColorDimmerDialog;
import com.zenlavo.xhome.widgets.ExpandableHeightListView;
import com.zenlavo.xhome.widgets.SirenToneDialog;
import com.zenlavo.xhome.widgets.SliderDialog;
import com.zenlavo.xhome.widgets.ThermostatFanModeDialog;
import com.zenlavo.xhome.widgets.ThermostatTempDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Map;

/**
 * The room view page
 */
public class RoomViewActivity extends BaseDrawerActivity implements HorizontalListItemClickListener {

    /**
     * Request code for DeviceAssignActivity. onActivityResult reloads the selected room's devices
     * whenever this code comes back, whatever the result code is.
     */
    final int EDIT_DEVICE = 102;
    ViewPager mPager;
    CirclePageIndicator mIndicator;

    ExpandableHeightListView device_list;

    RecyclerView room_list;

    FrameLayout camera_layout;
    LinearLayout btn_assign_camera;

    RecyclerView.LayoutManager layoutManager_room;

    StartPagerAdapter mAdapter;

    HorizontalRoomAdapter room_adapter;

    DeviceAdapter device_adapter;

    /**
     * Rooms shown in the strip, filled by updateRooms with camera rooms first.
     * Global.selected_room and selectedRoomPosition are indexes into this list.
     */
    ArrayList<RoomModel> rooms = new ArrayList<>();

    /**
     * The selected room's device models, filled by updateDevices. It is cleared and refilled in
     * place and never reassigned, and the adapter built over it is notified after each refill.
     */
    ArrayList<DeviceModel> devices = new ArrayList<>();

    ScrollView scrollView;

    boolean tempChanged = false; // set while a temperature change waits for the thermostat mode call
    /**
     * Null until onServiceConnected delivers it, and checked for null in onPause.
     */
    DeviceEventsService service;
    /**
     * Takes the service from the binder, passing this activity, and subscribes at once. Each bind
     * made in onResume is therefore followed by a fresh subscription once the connection is up.
     */
    private ServiceConnection connection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder) {
            service = ((DeviceEventsService.EventsBinder) binder).getService(RoomViewActivity.this);
            subscribeForEvents();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    };
    /**
     * Index of the room last shown. It is kept across updateRooms so that a refresh stays on the
     * same room unless a camera match picks another.
     */
    private int selectedRoomPosition = 0;
    /**
     * Fragment currently placed in camera_layout, or null when the shown room has no camera.
     * onKeyDown forwards volume keys to it, and showRoom removes it.
     */
    private CameraFragment cameraFragment;

    HttpServiceManager serviceManager;

    /**
     * Title of the shown room. It serves as the key into Global.roomList when onActivityResult and
     * onDataUpdate reload the devices.
     */
    private String selectedRoom;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The page is inflated into contentLayout, which is inherited from BaseDrawerActivity
        // rather than declared here.
        getLayoutInflater().inflate(R.layout.activity_main_roomview, contentLayout);

        // The order matters: bindViews fills the view fields that initContent uses, and
        // initContent creates device_adapter, on which initListeners registers the long-click
        // handler.
        bindViews();
        initContent();
        initListeners();

        // Only view setup has happened at this point; the rooms and devices are loaded later, in
        // onResume.
        scrollView.smoothScrollTo(0, 0);
    }

    @Override
    protected void onPause() {
        // Unsubscribe before unbinding so no event reaches this activity after it is paused. The
        // binding is released also when the connection has not yet delivered the service.
        if (service != null) {
            service.unsubscribeEvents();
        }
        unbindService(connection);
        super.onPause();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == EDIT_DEVICE) {
            // Reloads from the global maps under the current room title, so changes made on the
            // assign screen to Global.current_device's entry are shown.
            updateDevices(selectedRoom);
        }
    }

    private void bindViews() {
        scrollView = findViewById(R.id.scrollView);
        mPager = findViewById(R.id.view_pager);
        mIndicator = findViewById(R.id.indicator);
        device_list = findViewById(R.id.device_list);
        room_list = findViewById(R.id.room_list);
        // Lays the room list out as a single horizontal row.
        layoutManager_room = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        room_list.setLayoutManager(layoutManager_room);
        camera_layout = findViewById(R.id.camera_layout);
        btn_assign_camera = findViewById(R.id.btn_assign_camera);
    }


    @Override
    public void onResume() {
        super.onResume();
        // Bound on every resume and unbound in onPause, so data-update events are only handled
        // while the activity is in front.
        bindService(new Intent(this, DeviceEventsService.class), connection, BIND_AUTO_CREATE);
        // Rebuilds the strip from Global.roomList and Global.selectedCamera as they stand when the
        // activity returns to the front.
        updateRooms();
    }

    private void initListeners() {
        // Singleton used by every control request on this page.
        serviceManager = HttpServiceManager.getInstance();

        // Created once and reused by every dialog. They read selected_model when OK is pressed,
        // not when the dialog is opened.
        slider_listener = new SliderListener();
        sirenToneListener = new SirenToneListener();
        fanmode_listener = new FanModeListener();
        temp_listener = new TempListener();
        colorDimmerListener = new ColorDimmerListener();

        btn_assign_camera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // These globals hand CameraListActivity its mode and the room currently selected
                // in the strip.
                Global.cameraMode = Constants.ROOM_VIEW;
                Global.current_room = rooms.get(Global.selected_room);
                Intent i = new Intent(RoomViewActivity.this, CameraListActivity.class);
                startActivity(i);
                overridePendingTransition(R.anim.slide_in1, R.anim.slide_out1);
            }
        });

        device_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Index into devices, which the dialogs read at once. The dialogs' OK handlers and
                // the control callbacks run later, after a data update may have refilled devices,
                // so they use the model itself.
                selected_device = position;
                // The same model object is stored in selected_model, so later callbacks still
                // reach it even after devices has been refilled.
                DeviceModel device = devices.get(position);
                selected_model = device;
                try {
                    if (device.lastbeattime != null) {
                        // Pattern used by lastBeat to parse the heartbeat strings.
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        Long lbTime = 0L;
                        // Looks at every Global.deviceList entry with this uid (the middle part of
                        // the key), which covers all of its channels. It keeps the newest of the
                        // parsed string time and lastbeattime_utc; for example, a parsed 1000 and
                        // a utc of 1500 give 1500.
                        for (Map.Entry<String, DeviceModel> entry : Global.deviceList.entrySet()) {
                            DeviceModel item = entry.getValue();
                            if (item.uid == device.uid) {
                                // A missing or unreadable string counts as no heartbeat.
                                Long itemTime = item.lastBeat(sdf);
                                if (item.lastbeattime_utc > itemTime)
                                    itemTime = item.lastbeattime_utc;

                                if (itemTime > lbTime)
                                    lbTime = itemTime;
                            }
                        }
                        long curTime = System.currentTimeMillis();
                        // A device counts as offline when its newest heartbeat is over 6 hours old
                        // (6 * 3600 * 1000 = 21,600,000 ms); function type 17 is exempt. If no
                        // entry matched, lbTime stays 0, so the device is always reported offline.
                        if (curTime - lbTime > 6 * 3600 * 1000 && device.functype != Sensor.Smoke) {
                            Toast.makeText(RoomViewActivity.this, "Device offline", Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                // Temperature sensors only switch their shown unit locally; no request is sent.
                if (device.functype == Sensor.Temperature) {
                    ChangeTemperatureUnit(device);
                } else if ((device.functype < 11 || device.functype > 21) && (device.functype < 27 || device.functype > 29)) {
                    // function types 11-21 and 27-29 have no control on click
                    if ((device.functype == Sensor.Dimmer) || (device.functype == 30) || (device.functype == Sensor.Curtain)) {
                        // Devices of these slider types with ctrltype 23 get the same on/off
                        // toggle as switches instead of the slider dialog.
                        if (device.ctrltype == 23) {
                            onoffSwitch(true);
                        } else {
                            // The flag is true only for curtains.
                            showSliderDialog(device.functype == Sensor.Curtain);
                        }
                    } else if ((device.functype == Sensor.MeterSwitch) || (device.functype == Sensor.Switch) || (device.functype == Sensor.DoorLock)) {
                        onoffSwitch(true);
                    } else if (device.functype == Sensor.Siren) {
                        showSirenToneDialog();
                    } else if (device.functype == Sensor.ThermostatFan) {
                        // Fan and mode share one dialog class. The boolean picks fan (true) or
                        // mode (false), and FanModeListener receives it back to choose the
                        // request. Function types not matched by any branch do nothing on click.
                        showFanModeDialog(true);
                    } else if (device.functype == Sensor.ThermostatMode) {
                        showFanModeDialog(false);
                    } else if (device.functype == Sensor.ThermostatTemperature) {
                        showTempDialog();
                    } else if (device.functype == Sensor.ColorDimmer) {
                        showColorDimmerDialog();
                    }
                }
            }
        });

        device_adapter.setOnItemLongClickListener(new DeviceAdapter.LongClickListener() {
            @Override
            public void onLongClick(int position) {
                // Hands the long-pressed model to DeviceAssignActivity through a global; the
                // EDIT_DEVICE result then reloads the list.
                Global.current_device = devices.get(position);
                Intent i = new Intent(RoomViewActivity.this, DeviceAssignActivity.class);
                startActivityForResult(i, EDIT_DEVICE);
                overridePendingTransition(R.anim.slide_in1, R.anim.slide_out1);
            }
        });
    }

    private void initContent() {

        // The pager starts with an empty fragment list, so it has no pages at this point.
        ArrayList<Fragment> fragments = new ArrayList<>();
        mAdapter = new StartPagerAdapter(getSupportFragmentManager(), fragments);
        mPager.setAdapter(mAdapter);
        mIndicator.setViewPager(mPager);

        // The adapter is built over the devices field, which updateDevices later refills in place.
        device_adapter = new DeviceAdapter(this, devices);
        device_list.setAdapter(device_adapter);
        device_list.setExpanded(true);

        // Marks the room view entry as checked in the drawer.
        drawerSetCheckedItem(R.id.nav_room_view);
    }

    private void updateRooms() {
        if (rooms.size() > 0) {
            rooms.clear();
        }

        // With no rooms at all, the strip is told it is empty, the camera area is hidden and the
        // device list is left untouched.
        if (Global.roomList.size() <= 0) {
            if (room_adapter != null)
                room_adapter.notifyDataSetChanged();
            camera_layout.setVisibility(View.GONE);
            return;
        }
        for (Map.Entry<String, RoomModel> entry : Global.roomList.entrySet()) {
            // Rooms with neither a target nor a camera are left out. Within each group, the order
            // follows the iteration order of Global.roomList.
            if ((entry.getValue().targetlist != null && !entry.getValue().targetlist.isEmpty()) || entry.getValue().camera != null)
                rooms.add(entry.getValue());
        }

        // rooms with a camera come first
        ArrayList<RoomModel> camera_rooms = new ArrayList<>();
        ArrayList<RoomModel> nocamera_rooms = new ArrayList<>();
        for (RoomModel room : rooms) {
            if (room.camera != null)
                camera_rooms.add(room);
            else
                nocamera_rooms.add(room);
        }
        // A two-pass stable split: for example, [A (no camera), B (camera), C (no camera)] becomes
        // [B, A, C].
        rooms.clear();
        for (RoomModel room : camera_rooms) {
            rooms.add(room);
        }
        for (RoomModel room : nocamera_rooms) {
            rooms.add(room);
        }

        // A new adapter is built on each rebuild. Its "Rooms" tag is the name that
        // onHorizontalListItemClickListener checks.
        room_adapter = new HorizontalRoomAdapter(RoomViewActivity.this, rooms, "Rooms");
        room_adapter.setOnItemClickListener(this);
        room_list.setAdapter(room_adapter);

        // Reselects the room whose camera is Global.selectedCamera; without a match, the previous
        // selectedRoomPosition is kept, or the last room when fewer are left.
        for (int i = 0; i < rooms.size(); i++) {
            RoomModel room = rooms.get(i);
            if (room.camera != null && Global.selectedCamera != null && room.camera.uid.equals(Global.selectedCamera.uid)) {
                selectedRoomPosition = i;
                break;
            }
        }

        // The index is clamped to the last room; for example, a stored position of 4 with three
        // rooms shows room 2.
        if (rooms.size() > 0)
            showRoom(Math.min(selectedRoomPosition, rooms.size() - 1));
        else
            camera_layout.setVisibility(View.GONE);
    }

    @Override
    public void onHorizontalListItemClickListener(String ListName, int pos) {

        // Accepts only clicks coming from the room strip's adapter.
        if (!ListName.equals("Rooms"))
            return;

        // Ignores a position that no longer exists after the rooms list has shrunk.
        if (pos >= rooms.size())
            return;

        // scroll so that the neighbour in the moving direction is visible too
        if (pos >= Global.selected_room) {
            int next = pos + 1;
            room_list.smoothScrollToPosition(next >= rooms.size() ? pos : next);
        } else {
            room_list.smoothScrollToPosition(pos > 0 ? pos - 1 : pos);
        }

        showRoom(pos);
    }

    private void showRoom(int position) {
        // Global.selected_room is updated before the strip is redrawn, and the room click handler
        // uses it to tell the scroll direction.
        Global.selected_room = position;
        room_adapter.notifyDataSetChanged();
        RoomModel room = rooms.get(position);

        selectedRoom = room.title;
        selectedRoomPosition = position;
        // The device list is refreshed before the camera area is changed.
        updateDevices(room.title);
        if (room.camera != null) {
            camera_layout.setVisibility(View.VISIBLE);
            btn_assign_camera.setVisibility(View.GONE);
            // Storing the camera lets updateRooms reselect this same room after a refresh, even if
            // the room order has changed.
            Global.selectedCamera = room.camera;
            Global.cameraMode = Constants.ROOM_DETAIL;
            CameraFragment mCameraFragment = new CameraFragment();
            Bundle bundle = new Bundle();
            bundle.putInt("mode", Constants.ROOM_VIEW);
            mCameraFragment.setArguments(bundle);
            // Uses the framework FragmentManager, unlike the support one given to the pager. The
            // new fragment replaces whatever camera_layout held, and the field keeps it for key
            // forwarding and later removal.
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            this.cameraFragment = mCameraFragment;
            transaction.replace(R.id.camera_layout, mCameraFragment).commit();
        } else {
            // The area stays visible so that the assign-camera button it holds can be shown.
            camera_layout.setVisibility(View.VISIBLE);
            btn_assign_camera.setVisibility(View.VISIBLE);
            // Clearing the camera means a later refresh no longer pins the selection to a camera
            // room.
            Global.selectedCamera = null;
            if (cameraFragment != null) {
                getFragmentManager().beginTransaction().remove(cameraFragment).commit();
                cameraFragment = null;
            }
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume keys are consumed and passed to the camera fragment while one is shown.
        if (cameraFragment != null && (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP)) {
            // Volume keys are handed to the fragment by key code only, without the KeyEvent.
            cameraFragment.onKeyDown(keyCode);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void updateDevices(String title) {
        if (devices.size() > 0) {
            devices.clear();
        }
        // A room deleted or not yet reloaded has no devices to show.
        if (Global.deviceList.size() <= 0 || !Global.roomList.containsKey(title)) {
            device_adapter.notifyDataSetChanged();
            return;
        }

        ArrayList<TargetModel> targetlist = Global.roomList.get(title).targetlist;

        for (int i = 0; i < targetlist.size(); i++) {
            int devuid = targetlist.get(i).dev_uid;
            int chid = targetlist.get(i).ch_id;

            // Builds the Global.deviceList key; for example, gateway 5, device 12 and channel 1
            // give "5.12.1". Targets with no matching entry are skipped, so the list follows
            // targetlist order but may be shorter than it.
            String key = String.format("%d.%d.%d", Global.gateway_uid, devuid, chid);
            if (Global.deviceList.containsKey(key)) {
                devices.add(Global.deviceList.get(key));
            }
        }

        device_adapter.notifyDataSetChanged();
    }

    // toggle the device's temperature unit between Celsius and Fahrenheit and convert its value
    private void ChangeTemperatureUnit(DeviceModel device) {
        // sensorvalue is stored in tenths of a degree. It is divided by 10 before conversion and
        // multiplied by 10 after, and the int cast drops any fraction below a tenth.
        if (device.sensorunit == Sensor.Celsius)
            device.sensorvalue = (int) (10.f * Utils.convertCelciusToFahrenheit(device.sensorvalue / 10.f));
        else
            device.sensorvalue = (int) (10.f * Utils.convertFahrenheitToCelcius(device.sensorvalue / 10.f));

        // The unit flips only after the value has been converted. Both changes are local and are
        // redrawn through the adapter.
        device.sensorunit = device.sensorunit == Sensor.Celsius ? Sensor.Fahrenheit : Sensor.Celsius;
        device_adapter.notifyDataSetChanged();
    }

    // toggles on/off mode of the device
    private void onoffSwitch(boolean fromOnOff) {
        // The value is decided from the current state: a model with basicvalue 0 gets on_value
        // 255, and any nonzero basicvalue, such as 99, gets 0.
        int on_value = 255;
        int off_value = 1;
        int switch_value = fromOnOff ? on_value : off_value;

        DeviceModel device = devices.get(selected_device);
        if (device.basicvalue != 0) {
            switch_value = 0;
        }
        // device_value keeps the sent value until control_listener writes it back on success.
        device_value = switch_value;

        // Whichever callback answers, it closes this dialog through dismissProgress.
        progressDialog = ProgressDialog.show(this, "", "Updating State...");
        serviceManager.controlSwitch(device.uid, device.chid, device_value, control_listener);
    }

    // ============CONTROL SLIDER OF THE DEVICE===========
    private void showSliderDialog(boolean isCurtain) {
        // The slider opens at the device's current basicvalue.
        slider_dialog = new SliderDialog(this, devices.get(selected_device).basicvalue, isCurtain);
        slider_dialog.showDialog();
        slider_dialog.setListener(slider_listener);
    }

    // ================CONTROL SIREN TONE OF THE DEVICE===========
    //show a siren tone dialog
    private void showSirenToneDialog() {
        sirenToneDialog = new SirenToneDialog(this, devices.get(selected_device).basicvalue);
        sirenToneDialog.showDialog();
        sirenToneDialog.setListener(sirenToneListener);
    }
    // ================END=======================

    //====================(RGB) COLOR DIMMER CONTROL ================
    private void showColorDimmerDialog() {
        DeviceModel device = devices.get(selected_device);

        // The whole model is passed in alongside its current level.
        colorDimmerDialog = new ColorDimmerDialog(this, device.basicvalue, device);
        colorDimmerDialog.showDialog();

        colorDimmerDialog.setListener(colorDimmerListener);
    }
    // =====================END=====================================


    // ==================CONTROL FAN MODE================
    private void showFanModeDialog(boolean isfan) {
        // The dialog starts from the device's current fan or mode value in sensorvalue.
        fanmode_dialog = new ThermostatFanModeDialog(this, devices.get(selected_device).sensorvalue, isfan);
        fanmode_dialog.showDialog();
        fanmode_dialog.setListener(fanmode_listener);
    }
    // ===========END==================

    // ================CONTROL TEMPERATURE============
    private void showTempDialog() {
        // Passes the current temperature together with its unit.
        temp_dialog = new ThermostatTempDialog(this, devices.get(selected_device).sensorvalue, devices.get(selected_device).sensorunit);
        temp_dialog.showDialog();
        temp_dialog.setListener(temp_listener);
    }
    // ===========END===================

    SliderDialog slider_dialog;
    SirenToneDialog sirenToneDialog;
    ColorDimmerDialog colorDimmerDialog;
    ThermostatFanModeDialog fanmode_dialog;
    ThermostatTempDialog temp_dialog;
    /**
     * Index into devices at click time, read only by the dialogs and onoffSwitch as they open.
     */
    int selected_device;
    /**
     * The model chosen by the last click. Every OK handler and every success callback writes to
     * it.
     */
    DeviceModel selected_model;
    /**
     * The last value sent. The success callbacks read it when the response arrives.
     */
    int device_value;

    SliderListener slider_listener;
    SirenToneListener sirenToneListener;
    ColorDimmerListener colorDimmerListener;
    FanModeListener fanmode_listener;
    TempListener temp_listener;

    ProgressDialog progressDialog;

    /**
     * Posted with runOnUiThread so that it can be called from any callback thread. The null and
     * isShowing checks make a second call harmless, as happens when the color dimmer's two
     * requests both succeed.
     */
    private void dismissProgress() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();
            }
        });
    }

    /**
     * Color chosen in the color dimmer dialog, held so that color_set_listener can apply it to the
     * model on success.
     */
    int red, green, blue;

    /**
     * Sends the slider value as a switch value; the result is handled by control_listener.
     */
    class SliderListener implements SliderDialog.SliderListener {
        @Override
        public void onOkButtonPressed(int value) {
            DeviceModel device = selected_model;
            device_value = value;
            progressDialog = ProgressDialog.show(RoomViewActivity.this, "", "Updating State...");
            serviceManager.controlSwitch(device.uid, device.chid, device_value, control_listener);
        }
    }

    /***********************************************
     control switch event callback methods
     **********************************************/
    ServiceListener control_listener = new ServiceListener() {
        @Override
        public void OnSuccess(Object msg, ENUM.SERVICE_TYPE serviceType) {
            // selected_model is read when the response arrives, not when the request was sent.
            DeviceModel device = selected_model;
            // The success updates both the clicked model and its entry in the global map, so later
            // list rebuilds show the new value.
            device.basicvalue = device_value;

            String key = String.format("%d.%d.%d", Global.gateway_uid, device.uid, device.chid);
            if (Global.deviceList.containsKey(key)) {
                Global.deviceList.get(key).basicvalue = device_value;
            }
            device_adapter.notifyDataSetChanged();
            dismissProgress();
        }

        @Override
        public void OnFailed(ENUM.SERVICE_TYPE serviceType) {
            dismissProgress();
            Toast.makeText(RoomViewActivity.this, "Control Failed", Toast.LENGTH_LONG).show();
        }
    };


    /**
     * Follows the same path as the slider, with the chosen tone as the switch value.
     */
    class SirenToneListener implements SirenToneDialog.SirenToneListener {
        @Override
        public void onOkButtonPressed(int value) {
            DeviceModel device = selected_model;
            device_value = value;
            progressDialog = ProgressDialog.show(RoomViewActivity.this, "", "Updating State...");

            serviceManager.controlSwitch(device.uid, device.chid, device_value, control_listener);
        }
    }

    /**
     * Sends two requests side by side: the level through controlSwitch and the color through
     * switchColorSet. They share one progress dialog, which the first callback to finish closes.
     */
    class ColorDimmerListener implements ColorDimmerDialog.ColorDimmerListener {
        @Override
        public void onOkButtonPressed(int basicvalue, int red, int green, int blue) {
            DeviceModel device = selected_model;
            device_value = basicvalue;
            progressDialog = ProgressDialog.show(RoomViewActivity.this, "", "Updating State...");
            serviceManager.controlSwitch(device.uid, device.chid, basicvalue, control_listener);

            RoomViewActivity.this.red = red;
            RoomViewActivity.this.green = green;
            RoomViewActivity.this.blue = blue;
            // The color request is addressed by device uid only, without a channel.
            serviceManager.switchColorSet(device.uid, red, green, blue, color_set_listener);
        }
    }

    /***********************************************
     set color (red, green, blue) of dimmer
     **********************************************/
    ServiceListener color_set_listener = new ServiceListener() {
        @Override
        public void OnSuccess(Object msg, ENUM.SERVICE_TYPE serviceType) {
            DeviceModel device = selected_model;
            // Applies the stored color to the model and, below, to its entry in the global map.
            device.R = red;
            device.G = green;
            device.B = blue;

            String key = String.format("%d.%d.%d", Global.gateway_uid, device.uid, device.chid);
            if (Global.deviceList.containsKey(key)) {
                Global.deviceList.get(key).R = red;
                Global.deviceList.get(key).G = green;
                Global.deviceList.get(key).B = blue;
            }

            device_adapter.notifyDataSetChanged();
            dismissProgress();
        }

        @Override
        public void OnFailed(ENUM.SERVICE_TYPE serviceType) {
            dismissProgress();
            Toast.makeText(RoomViewActivity.this, "Control Failed", Toast.LENGTH_LONG).show();
        }
    };

    /**
     * The isfan flag chosen when the dialog was opened picks the fan request or the mode request.
     * Both are answered by control_fanmode.
     */
    class FanModeListener implements ThermostatFanModeDialog.FanModeListener {
        @Override
        public void onOkButtonPressed(boolean isfan, int value) {
            DeviceModel device = selected_model;
            device_value = value;
            progressDialog = ProgressDialog.show(RoomViewActivity.this, "", "Updating State...");
            if (isfan)
                serviceManager.controlThermostatFan(device.uid, device_value, control_fanmode);
            else
                serviceManager.controlThermostatMode(device.uid, device_value, control_fanmode);
        }
    }

    class TempListener implements ThermostatTempDialog.TempListener {
        @Override
        public void onOkButtonPressed(int temp) {
            // Set before the request so that control_fanmode's success continues on to the
            // temperature call instead of storing a mode value.
            tempChanged = true;
            DeviceModel device = selected_model;
            device_value = temp;
            // the thermostat mode is kept on channel 33 of the same device
            String key = String.format("%d.%d.33", Global.gateway_uid, device.uid);
            // The current mode comes from the device's channel 33 entry when one exists; otherwise
            // 3 is sent.
            int fanMode = 3;
            if (Global.deviceList.containsKey(key)) {
                fanMode = Global.deviceList.get(key).sensorvalue;
            }
            progressDialog = ProgressDialog.show(RoomViewActivity.this, "", "Updating State...");
            // The mode is sent first, and the temperature request follows from control_fanmode.
            // The progress dialog stays open through both.
            serviceManager.controlThermostatMode(device.uid, fanMode, control_fanmode);
        }
    }

    /***********************************************
     control thermostat Mode event callback methods
     **********************************************/
    ServiceListener control_fanmode = new ServiceListener() {
        @Override
        public void OnSuccess(Object msg, ENUM.SERVICE_TYPE serviceType) {
            DeviceModel device = selected_model;
            // For example, with a temperature of 220: TempListener sets tempChanged and sends the
            // mode. On its success this sends controlThermostatTemperature(uid, 220, unit), and
            // control_temp then stores 220 and clears the flag. Without the flag, the fan or mode
            // value is stored here directly.
            if (!tempChanged) {
                device.sensorvalue = device_value;

                String key = String.format("%d.%d.%d", Global.gateway_uid, device.uid, device.chid);
                if (Global.deviceList.containsKey(key)) {
                    Global.deviceList.get(key).sensorvalue = device_value;
                }
                device_adapter.notifyDataSetChanged();
                dismissProgress();
            } else
                serviceManager.controlThermostatTemperature(device.uid, device_value, device.sensorunit, control_temp);
        }

        @Override
        public void OnFailed(ENUM.SERVICE_TYPE serviceType) {
            // Clearing the flag here keeps the next fan or mode change from being treated as a
            // temperature change.
            tempChanged = false;
            dismissProgress();
            Toast.makeText(RoomViewActivity.this, "Control Failed", Toast.LENGTH_LONG).show();
        }
    };

    /***********************************************
     control thermostat temperature event callback methods
     **********************************************/
    ServiceListener control_temp = new ServiceListener() {
        @Override
        public void OnSuccess(Object msg, ENUM.SERVICE_TYPE serviceType) {
            // Ends the temperature chain and stores the temperature in the model and its global
            // entry.
            tempChanged = false;
            DeviceModel device = selected_model;
            device.sensorvalue = device_value;

            String key = String.format("%d.%d.%d", Global.gateway_uid, device.uid, device.chid);
            if (Global.deviceList.containsKey(key)) {
                Global.deviceList.get(key).sensorvalue = device_value;
            }
            device_adapter.notifyDataSetChanged();
            dismissProgress();
        }

        @Override
        public void OnFailed(ENUM.SERVICE_TYPE serviceType) {
            tempChanged = false;
            dismissProgress();
            Toast.makeText(RoomViewActivity.this, "Control Failed", Toast.LENGTH_LONG).show();
        }
    };

    private void subscribeForEvents() {
        // Called only from onServiceConnected, after service has been assigned.
        service.subscribeForEvents(new DeviceEventsService.EventsListener() {
            @Override
            public void onEventAvailable(final String key) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            }

            @Override
            public void onDataUpdate() {
                // Runs on the UI thread because it rebuilds adapters and views. The rooms are
                // rebuilt first, and then the devices for the stored room title.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateRooms();
                        updateDevices(selectedRoom);
                    }
                });
            }
        });
    }

}
