/*
 * Lists the home's devices by category under a pager of camera views, and lets the user control a
 * tapped device through a toggle or a dialog. onCreate builds the device adapter over the shared
 * devices list, attaches the row listeners to it, then rebuilds the category strip, which selects
 * its first category and refills devices from Global.deviceList. The events service is bound in
 * onResume and unbound in onPause, and its data-update callback repeats that rebuild. A control is
 * a two-step exchange: a dialog listener or onoffSwitch stores the target in device_value and
 * sends it through HttpServiceManager, and the matching response listener then writes it into
 * selected_model and into the Global.deviceList entry keyed "gateway.uid.chid".
 */
package com.zenlavo.xhome.activity.mainview;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import com.zenlavo.xhome.R;
import com.zenlavo.xhome.activity.BaseDrawerActivity;
import com.zenlavo.xhome.activity.common.RoomShowActivity;
import com.zenlavo.xhome.activity.device.DeviceAssignActivity;
import com.zenlavo.xhome.activity.device.DeviceHistoryActivity;
import com.zenlavo.xhome.adapters.CameraPagerAdapter;
import com.zenlavo.xhome.adapters.DeviceViewAdapter;
import com.zenlavo.xhome.adapters.HorizontalDeviceCategoryAdapter;
import com.zenlavo.xhome.adapters.StartPagerAdapter;
import com.zenlavo.xhome.interfaces.HorizontalListItemClickListener;
import com.zenlavo.xhome.interfaces.ListItemClickListener;
import com.zenlavo.xhome.models.CameraModel;
import com.zenlavo.xhome.models.DeviceCategoryModel;
import com.zenlavo.xhome.models.DeviceModel;
import com.zenlavo.xhome.models.Sensor;
import com.zenlavo.xhome.services.DeviceEventsService;
import com.zenlavo.xhome.services.ENUM;
import com.zenlavo.xhome.services.HttpServiceManager;
import com.zenlavo.xhome.services.ServiceListener;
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
 * Implements HorizontalListItemClickListener because updateCategory registers this activity as the
 * category strip's click listener.
 */
public class DeviceViewActivity extends BaseDrawerActivity implements HorizontalListItemClickListener{

    RecyclerView.LayoutManager    layoutManager_devicetype;
    StartPagerAdapter mAdapter;
    ViewPager mPager;
    ProgressDialog progressDialog;
    CirclePageIndicator mIndicator;
    DeviceViewAdapter device_adapter;
    HorizontalDeviceCategoryAdapter    devicecategory_adapter;
    CameraPagerAdapter  pagerAdapter;

    /**
     * Request codes that onActivityResult uses to tell the room picker's result from the device
     * editor's.
     */
    final  int ROOM_SHOW = 101;
    final  int EDIT_DEVICE = 102;

    RelativeLayout camera_layout;
    ExpandableHeightListView device_list;
    RecyclerView devicecategory_list;
    ScrollView scrollView;
    /**
     * Holds only the categories that have at least one device, so Global.selected_devicecategory
     * is a position in this list, not in the resource arrays.
     */
    ArrayList<DeviceCategoryModel> categorys = new ArrayList<DeviceCategoryModel>();
    /**
     * The device adapter is built over this one list object, and updateDevices clears and refills
     * it in place so that notifyDataSetChanged shows the new rows.
     */
    ArrayList<DeviceModel> devices = new ArrayList<DeviceModel>();

    SliderDialog slider_dialog;
    SliderListener  slider_listener;

    SirenToneDialog sirenToneDialog;
    SirenToneListener sirenToneListener;

    ThermostatFanModeDialog fanmode_dialog;
    FanModeListener  fanmode_listener;

    ThermostatTempDialog temp_dialog;
    TempListener temp_listener;

    ColorDimmerDialog colorDimmerDialog;
    ColorDimmerListener colorDimmerListener;

    /**
     * Value of the pending control request; the sender sets it before the request and the response
     * listener reads it when the reply comes, so only one request should be in flight at a time.
     */
    int device_value;
    /**
     * Position in devices of the tapped row; the show*Dialog methods and onoffSwitch read devices
     * at this position.
     */
    int selected_device;
    /**
     * The device selected_device pointed to when it was tapped. Dialogs and responses that come
     * later use it, because a data update may refill devices in between.
     */
    DeviceModel selected_model;
    /**
     * True while a temperature change is in progress, which makes control_fanmode chain on to the
     * temperature request instead of finishing.
     */
    boolean tempChanged = false;
    /**
     * Colour sent by switchColorSet, kept until color_set_listener stores it on the device.
     */
    int red, green, blue;
    /**
     * Title last passed to updateDevices, reused to refill the list when the device editor
     * returns.
     */
    private String selectedCategory;

    HttpServiceManager serviceManager;
    DeviceEventsService service;
    /**
     * Created once and bound on every onResume; connecting stores the service and subscribes to
     * its events.
     */
    private ServiceConnection connection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // getService receives this activity as well as returning the service instance.
            DeviceViewActivity.this.service = ((DeviceEventsService.EventsBinder)service).getService(DeviceViewActivity.this);
            subscribeForEvents();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    };

    /**
     * Needs service to be set, so it is only called from onServiceConnected; both callbacks post
     * their work to the UI thread because it touches views.
     */
    private void subscribeForEvents(){
        service.subscribeForEvents(new DeviceEventsService.EventsListener() {
            @Override
            public void onEventAvailable(String message) {
                DeviceViewActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    }
                });

            }

            @Override
            public void onDataUpdate() {
                // Repeats the onCreate rebuild in the same order: a new device adapter, listeners
                // attached to that adapter, then categories, which reselects position 0 and
                // refills devices.
                DeviceViewActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        //callback when data is updated
                        updateCameraView();
                        initContent();
                        initListeners();
                        updateCategory();
                    }
                });
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Inflates this screen into the drawer base class's content container, so bindViews must
        // run after this.
        getLayoutInflater().inflate(R.layout.activity_main_deviceview, contentLayout);

        // Order matters: initContent creates device_adapter, initListeners attaches to it, and
        // updateCategory ends in updateDevices, which calls device_adapter.notifyDataSetChanged.
        bindViews();
        initContent();
        initListeners();
        updateCategory();
        // Starts the screen scrolled to the top after the lists are filled.
        scrollView.smoothScrollTo(0,0);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshed on every resume so cameras added or removed while away are shown.
        updateCameraView();

        Intent intent = new Intent(this, DeviceEventsService.class);

        // BIND_AUTO_CREATE starts the service if needed; this bind is paired with the unbind in
        // onPause.
        bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // the service may not be connected yet
        if (service != null) {
            // Stops event callbacks into the paused activity before the connection is released.
            service.unsubscribeEvents();
        }
        unbindService(connection);
    }

    private void bindViews() {
        scrollView = findViewById(R.id.scrollView);

        //image view pager & indicator
        mPager = findViewById(R.id.view_pager);
        mIndicator = findViewById(R.id.indicator);
        device_list = findViewById(R.id.device_list);

        //device category list init
        devicecategory_list = findViewById(R.id.devicecategory_list);
        // Horizontal, not reversed, so the category strip scrolls sideways in resource order.
        layoutManager_devicetype = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        devicecategory_list.setLayoutManager(layoutManager_devicetype);
        camera_layout     = findViewById(R.id.camera_layout);
    }

    private void updateCameraView() {
        // The whole camera area is hidden when there are no cameras.
        if(Global.cameraList.size() > 0) {
            camera_layout.setVisibility(View.VISIBLE);
        }
        else {
            camera_layout.setVisibility(View.GONE);
        }

        // one fragment per camera
        ArrayList<CameraModel> cameraModels = new ArrayList<CameraModel>();
        // Page order follows the map's iteration order, and Global.selectedCamera ends as the last
        // camera visited; with an empty map it keeps its previous value.
        for (Map.Entry<String, CameraModel> entry : Global.cameraList.entrySet()) {
            CameraModel camera = entry.getValue();

            cameraModels.add(camera);
            Global.selectedCamera = camera;
        }

        // A new adapter is built on each call and the indicator is attached again so it counts the
        // new pages.
        pagerAdapter = new CameraPagerAdapter(DeviceViewActivity.this, cameraModels);
        mPager.setAdapter(pagerAdapter);
        mIndicator.setViewPager(mPager);
    }


        //initiate  listeners
    private void     initListeners()
    {
        serviceManager = HttpServiceManager.getInstance();

        // New listener objects are made on every rebuild; the dialogs created later pick up
        // whichever ones are current.
        slider_listener = new SliderListener();
        sirenToneListener = new SirenToneListener();
        fanmode_listener = new FanModeListener();
        temp_listener = new TempListener();
        colorDimmerListener = new ColorDimmerListener();

        // Routes a row tap by its Tag: "Value" controls the device, "Desc" opens the room picker
        // when desc is empty and otherwise controls it, and any other tag opens the history
        // screen.
        device_adapter.setOnItemClickListener(new ListItemClickListener() {
            @Override
            public void onListItemClickListener(String Tag, int pos) {
                if(Tag.equals("Value")) {
                    changeValue(pos);
                }
                else if(Tag.equals("Desc")) {
                    DeviceModel device = devices.get(pos);

                    if(device.desc.isEmpty()) {
                        Intent intent = new Intent(DeviceViewActivity.this, RoomShowActivity.class);
                        // The room picker gets the device through Global.assigning_device rather
                        // than through the intent.
                        Global.assigning_device = device;
                        startActivityForResult(intent, ROOM_SHOW);
                        overridePendingTransition(R.anim.slide_in1, R.anim.slide_out1);
                    }
                    else {
                        changeValue(pos);
                    }
                }
                else {
                    // The history screen reads the device from Global.current_device.
                    Global.current_device = devices.get(pos);

                    Intent intent = new Intent(DeviceViewActivity.this, DeviceHistoryActivity.class);
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_in1, R.anim.slide_out1);
                }
            }
        });

        // A long press opens the device editor; an OK result refills the current category through
        // EDIT_DEVICE.
        device_adapter.setOnItemLongClickListener(new DeviceViewAdapter.LongClickListener() {
            @Override
            public void onLongClick(int position) {
                Global.current_device = devices.get(position);

                Intent intent = new Intent(DeviceViewActivity.this, DeviceAssignActivity.class);
                startActivityForResult(intent, EDIT_DEVICE);
                overridePendingTransition(R.anim.slide_in1, R.anim.slide_out1);
            }
        });
    }

    private void     initContent()
    {
        // Each call makes a new adapter, which drops the listeners on the old one, so
        // initListeners must follow.
        device_adapter = new DeviceViewAdapter(DeviceViewActivity.this, devices);
        device_list.setAdapter(device_adapter);
        device_list.setExpanded(true);

        // Marks this screen's entry as checked in the navigation drawer.
        drawerSetCheckedItem(R.id.nav_device_view);
    }

    private void     updateCategory()
    {
        // The three arrays are read in parallel by index, so title i, icon i and image i must
        // describe the same category; getResourceId returns 0 when an entry is missing.
        String[] category_title = getResources().getStringArray(R.array.device_category_list);
        TypedArray category_icon = getResources().obtainTypedArray(R.array.device_icon_list);
        TypedArray category_image = getResources().obtainTypedArray(R.array.device_image_list);

        // Rebuilt from scratch: a category is kept only if it has devices, so later positions
        // shift; if the first title has no devices, the second title becomes position 0.
        categorys.clear();
        for(int i=0; i<category_title.length; i++) {
            DeviceCategoryModel model = new DeviceCategoryModel();
            model.icon = category_icon.getResourceId(i, 0);
            model.image = category_image.getResourceId(i, 0);
            model.title = category_title[i];

            if(hasAtleastOneDevice(model.title))
                categorys.add(model);
        }

        devicecategory_adapter = new HorizontalDeviceCategoryAdapter(DeviceViewActivity.this, categorys, "Category");
        devicecategory_adapter.setOnItemClickListener(this);
        devicecategory_list.setAdapter(devicecategory_adapter);
        devicecategory_adapter.notifyDataSetChanged();
        // The TypedArrays are released once all ids have been read out of them.
        category_icon.recycle();
        category_image.recycle();

        // Tests the resource array, not categorys; if no category has devices, showCategory still
        // sets the selection to 0 and then returns early.
        if(category_title.length > 0) {
            showCategory(0);
        }
    }

    /**
     * Maps a localized category title to a comma list of functypes; an unknown title gives an
     * empty list and false. The table must stay the same as the one in updateDevices.
     */
    private boolean hasAtleastOneDevice(String title) {
        String strFuncType = "";

        if(title.equals(getResources().getString(R.string.sensors_title))) {
            strFuncType = "11,12,13,14,15,16,17,18,19,20,21,27,28,29";
        }
        else if(title.equals(getResources().getString(R.string.switch_title))) {
            strFuncType = "22,23";
        }
        else if(title.equals(getResources().getString(R.string.sirene_title))) {
            strFuncType = "25";
        }
        else if(title.equals(getResources().getString(R.string.lights_title))) {
            strFuncType = "24,30,41";
        }
        else if(title.equals(getResources().getString(R.string.curtain_title))) {
            strFuncType = "26";
        }
        else if(title.equals(getResources().getString(R.string.locks_title))) {
            strFuncType = "31";
        }
        else if(title.equals(getResources().getString(R.string.thermostat_title))) {
            strFuncType = "32,33,34";
        }

        if(strFuncType.isEmpty())
            return false;

        // Stops at the first device whose functype is in the list.
        for(Map.Entry<String, DeviceModel> entry : Global.deviceList.entrySet()) {
            DeviceModel device = entry.getValue();

            if(device == null)
                continue;

            // A device matches when its functype is one of the entries of the list string.
            // Null map entries are skipped.
            if(device.inTypes(strFuncType)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Records the tapped row, refuses control when the device's unit has sent no recent heartbeat,
     * then picks the action by functype.
     */
    private void     changeValue(int pos) {
        selected_device = pos;

        DeviceModel device = devices.get(pos);
        // Kept apart from the index so responses that arrive after a data update still reach the
        // tapped device.
        selected_model = device;

        // A missing or unreadable timestamp of an entry counts as no heartbeat. A device with a
        // null lastbeattime skips the offline check entirely.
        try {
            if (device.lastbeattime != null) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Long allLastTime = 0L;

                // Takes the newest heartbeat over every channel sharing the device's uid, each
                // channel using the later of its parsed lastbeattime and lastbeattime_utc;
                // channels last heard 8h and 3h ago give 3h ago.
                for(Map.Entry<String, DeviceModel> entry : Global.deviceList.entrySet()) {
                    DeviceModel channel = entry.getValue();

                    if(channel.uid == device.uid) {
                        Long lastTime = channel.lastBeat(sdf);

                        if(channel.lastbeattime_utc > lastTime)
                            lastTime = channel.lastbeattime_utc;

                        if(lastTime > allLastTime) {
                            allLastTime = lastTime;
                        }
                    }
                }

                // 1000*60*60*6 is 21,600,000 ms, six hours; if no heartbeat was found, allLastTime
                // stays 0 and the device counts as offline unless it is a smoke sensor.
                if (System.currentTimeMillis() - allLastTime > 1000 * 60 * 60 * 6 && device.functype != Sensor.Smoke) {

                    Toast.makeText(DeviceViewActivity.this, "Device offline", Toast.LENGTH_SHORT).show();
                    return;
                }
            }
        } catch (Exception e) {
            // Any error in the check is only printed, and control goes ahead as if the device were
            // online.
            e.printStackTrace();
        }

        if(device.functype == Sensor.Temperature) {
            //temp unit control
            ChangeTemperatureUnit(device);
        }
        else if((device.functype >= 11 && device.functype <= 21) || (device.functype >= 27 && device.functype <= 29)) {
            //sensors
            return;
        }
        else if(device.functype == Sensor.Dimmer || device.functype == 30 || device.functype == Sensor.Curtain) {
            // For functypes 24, 30 and 26, ctrltype 23 means a plain toggle; otherwise a slider is
            // shown. Only the curtain type 26 opens the slider in curtain mode.
            if(device.ctrltype == 23)
                onoffSwitch(true);
            else
                showSliderDialog(device.functype == Sensor.Curtain);
        }
        else if(device.functype == Sensor.MeterSwitch || device.functype == Sensor.Switch || device.functype == Sensor.DoorLock) {
            // Switches, meter switches and door locks toggle directly without a dialog.
            onoffSwitch(true);
        }
        else if(device.functype == Sensor.Siren) {
            showSirenToneDialog();
        }
        else if(device.functype == Sensor.ThermostatFan) {
            // Fan and mode share one dialog; the flag picks which request it sends, and both start
            // from sensorvalue.
            showFanModeDialog(true);
        }
        else if(device.functype == Sensor.ThermostatMode) {
            showFanModeDialog(false);
        }
        else if(device.functype == Sensor.ThermostatTemperature) {
            // Temperature goes through a two-request chain started by TempListener.
            showTempDialog();
        }
        else if(device.functype == Sensor.ColorDimmer) {
            showColorDimmerDialog();
        }

        return;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled or failed results leave the list as it is.
        if(resultCode != RESULT_OK)
            return;

        if(requestCode == ROOM_SHOW) {
            // Reselects the saved category position, which refills devices.
            showCategory(Global.selected_devicecategory);
        }

        if(requestCode == EDIT_DEVICE) {
            // Refills by the last title rather than by position, since editing may change which
            // devices the list holds.
            updateDevices(selectedCategory);
        }
    }

    @Override
    public void onHorizontalListItemClickListener(String Tag, int pos) {
        if(Tag.equals("Category")) {
            // Compares with the previous selection before showCategory updates it; on a strip of 6
            // with 2 selected, tapping 4 scrolls to 5, and tapping 1 scrolls to 0.
            if(pos >= Global.selected_devicecategory) {
                devicecategory_list.smoothScrollToPosition(pos+1 < categorys.size() ? pos+1 : pos);
            }
            else {
                devicecategory_list.smoothScrollToPosition(pos > 0 ? pos-1 : pos);
            }

            showCategory(pos);
        }
    }

    /**
     * Stores the position globally and redraws the strip; category_pos must be below
     * categorys.size().
     */
    private void     showCategory(int category_pos) {
        Global.selected_devicecategory = category_pos;
        devicecategory_adapter.notifyDataSetChanged();

        // With no categories, devices keeps whatever it held.
        if(categorys.size() == 0)
            return;

        DeviceCategoryModel category = categorys.get(category_pos);
        updateDevices(category.title);
    }

    private void     updateDevices(String category) {
        selectedCategory = category;
        // Cleared before the early returns, so an empty device map or an unknown title leaves the
        // list empty.
        if(devices.size() > 0)
            devices.clear();

        if(Global.deviceList.size() <= 0)
            return;

        String strFuncType = "";

        if(category.equals(getResources().getString(R.string.sensors_title))) {
            strFuncType = "11,12,13,14,15,16,17,18,19,20,21,27,28,29";
        }
        else if(category.equals(getResources().getString(R.string.switch_title))) {
            strFuncType = "22,23";
        }
        else if(category.equals(getResources().getString(R.string.sirene_title))) {
            strFuncType = "25";
        }
        else if(category.equals(getResources().getString(R.string.lights_title))) {
            strFuncType = "24,30,41";
        }
        else if(category.equals(getResources().getString(R.string.curtain_title))) {
            strFuncType = "26";
        }
        else if(category.equals(getResources().getString(R.string.locks_title))) {
            strFuncType = "31";
        }
        else if(category.equals(getResources().getString(R.string.thermostat_title))) {
            strFuncType = "32,33,34";
        }

        if(strFuncType.isEmpty())
            return;

        // Rows appear in the map's iteration order; null entries are skipped.
        for(Map.Entry<String, DeviceModel> entry : Global.deviceList.entrySet()) {
            DeviceModel device = entry.getValue();

            if(device == null)
                continue;

            // The match uses the same entry rule as hasAtleastOneDevice.
            if(device.inTypes(strFuncType)) {
                devices.add(device);
            }
        }

        device_adapter.notifyDataSetChanged();
    }

    /**
     * sensorvalue holds tenths of a degree: 215 becomes 21.5 before conversion, and a converted
     * result such as 70.7 is stored as 707 after the int cast truncates it.
     */
    private void     ChangeTemperatureUnit(DeviceModel device)
    {
        if (device.sensorunit == Sensor.Celsius){
            float value = device.sensorvalue / 10.0f;
            value = Utils.convertCelciusToFahrenheit(value);
            value = value * 10;
            device.sensorvalue = (int)value;
        }
        else{
            float value = device.sensorvalue / 10.0f;
            value = Utils.convertFahrenheitToCelcius(value);
            value = value * 10;
            device.sensorvalue = (int)value;
        }

        // The unit is flipped after converting, so the next tap converts back; only the in-memory
        // model changes.
        device.sensorunit = device.sensorunit == Sensor.Celsius ? Sensor.Fahrenheit : Sensor.Celsius;

        device_adapter.notifyDataSetChanged();
    }

    class SliderListener implements SliderDialog.SliderListener {
        @Override
        public void onOkButtonPressed(int value) {
            // The control listeners below store device_value into selected_model when the response
            // arrives, whatever devices holds by then.
            DeviceModel current_device = selected_model;
            device_value = value;

            // The progress dialog stays up until the response listener dismisses it.
            progressDialog = ProgressDialog.show(DeviceViewActivity.this, "", "Updating State...");

            serviceManager.controlSwitch(current_device.uid, current_device.chid, device_value, control_listener);
        }
    }

    /**
     * Shared by the slider, siren, on/off and colour-dimmer level requests. On success it writes
     * device_value to basicvalue on selected_model and on the Global.deviceList entry; gateway 1,
     * uid 5 and chid 2 give the key "1.5.2".
     */
    ServiceListener control_listener = new ServiceListener() {
        @Override
        public void OnSuccess(Object data, ENUM.SERVICE_TYPE service_type) {
            DeviceModel device = selected_model;
            device.basicvalue = device_value;

            String strID = String.format("%d.%d.%d", Global.gateway_uid, device.uid, device.chid);

            // The global map is only updated when it already holds that key.
            if(Global.deviceList.containsKey(strID)) {
                Global.deviceList.get(strID).basicvalue = device_value;
            }

            device_adapter.notifyDataSetChanged();

            dismissProgress();
        }

        @Override
        public void OnFailed(ENUM.SERVICE_TYPE service_type) {
            // On failure neither model is changed.
            dismissProgress();
            Toast.makeText(DeviceViewActivity.this, "Control Failed", Toast.LENGTH_LONG).show();
        }
    };

    class SirenToneListener implements SirenToneDialog.SirenToneListener {
        @Override
        public void onOkButtonPressed(int value) {
            // The chosen tone is sent as the channel value through the same switch request as
            // on/off.
            DeviceModel current_device = selected_model;
            device_value = value;

            progressDialog = ProgressDialog.show(DeviceViewActivity.this, "", "Updating State...");

            serviceManager.controlSwitch(current_device.uid, current_device.chid, device_value, control_listener);
        }
    }

    /**
     * Fan and mode requests address the unit by uid alone, with no channel.
     */
    class  FanModeListener implements ThermostatFanModeDialog.FanModeListener
    {
        @Override
        public void onOkButtonPressed(boolean isFan, int value) {
            DeviceModel current_device = selected_model;
            device_value = value;

            progressDialog = ProgressDialog.show(DeviceViewActivity.this, "", "Updating State...");

            if(isFan) {
                serviceManager.controlThermostatFan(current_device.uid, device_value, control_fanmode);
            }
            else {
                serviceManager.controlThermostatMode(current_device.uid, device_value, control_fanmode);
            }
        }
    }

    /**
     * Handles fan and mode replies, and also the first step of a temperature change. When
     * tempChanged is false it stores device_value as sensorvalue; when true it leaves the progress
     * dialog open and sends the temperature next.
     */
    ServiceListener control_fanmode = new ServiceListener() {
        @Override
        public void OnSuccess(Object data, ENUM.SERVICE_TYPE service_type) {

            DeviceModel device = selected_model;

            if(tempChanged == false) {
                device.sensorvalue = device_value;

                String strID = String.format("%d.%d.%d", Global.gateway_uid, device.uid, device.chid);

                if (Global.deviceList.containsKey(strID)) {
                    Global.deviceList.get(strID).sensorvalue = device_value;
                }

                device_adapter.notifyDataSetChanged();
                dismissProgress();
            }
            else {
                // Here device_value is the temperature from TempListener, not the mode value that
                // was just sent, and the unit comes from the device.
                serviceManager.controlThermostatTemperature(device.uid, device_value, device.sensorunit, control_temp);
            }
        }

        @Override
        public void OnFailed(ENUM.SERVICE_TYPE service_type) {
            // Reset so that a later fan or mode reply is not chained into a temperature request.
            tempChanged = false;
            dismissProgress();
            Toast.makeText(DeviceViewActivity.this, "Control Failed", Toast.LENGTH_LONG).show();
        }
    };

    /**
     * Sets a temperature in two steps: it first resends the unit's current mode, then
     * control_fanmode sends the temperature.
     */
    class   TempListener implements ThermostatTempDialog.TempListener
    {
        @Override
        public void onOkButtonPressed(int value) {
            tempChanged = true;
            DeviceModel current_device = selected_model;
            device_value = value;

            // The mode is read from channel 33 of the same unit; when that entry is missing the
            // code falls back to 3.
            String strID = String.format("%d.%d.33", Global.gateway_uid, current_device.uid);
            int mode_value = 3;

            if(Global.deviceList.containsKey(strID)) {
                mode_value = Global.deviceList.get(strID).sensorvalue;
            }

            progressDialog = ProgressDialog.show(DeviceViewActivity.this, "", "Updating State...");

            // The reply goes to control_fanmode, which sees tempChanged and chains to
            // control_temp.
            serviceManager.controlThermostatMode(current_device.uid, mode_value, control_fanmode);
        }
    }

    /**
     * Last step of the temperature chain: it clears tempChanged and stores the temperature on both
     * models.
     */
    ServiceListener control_temp = new ServiceListener() {
        @Override
        public void OnSuccess(Object data, ENUM.SERVICE_TYPE service_type) {
            tempChanged = false;
            DeviceModel device = selected_model;
            device.sensorvalue = device_value;

            String strID = String.format("%d.%d.%d", Global.gateway_uid, device.uid, device.chid);

            if(Global.deviceList.containsKey(strID)) {
                Global.deviceList.get(strID).sensorvalue = device_value;
            }

            device_adapter.notifyDataSetChanged();

            dismissProgress();
        }

        @Override
        public void OnFailed(ENUM.SERVICE_TYPE service_type) {
            tempChanged = false;
            dismissProgress();
            Toast.makeText(DeviceViewActivity.this, "Control Failed", Toast.LENGTH_LONG).show();
        }
    };

    /**
     * Sends two independent requests, the level through controlSwitch to control_listener and the
     * colour to color_set_listener; both dismiss the same progress dialog, so it closes when the
     * first reply arrives.
     */
    class ColorDimmerListener implements ColorDimmerDialog.ColorDimmerListener
    {
        @Override
        public void onOkButtonPressed(int value, int r, int g, int b) {
            DeviceModel current_device = selected_model;
            device_value = value;

            progressDialog = ProgressDialog.show(DeviceViewActivity.this, "", "Updating State...");

            serviceManager.controlSwitch(current_device.uid, current_device.chid, device_value, control_listener);

            // Saved in fields because color_set_listener receives no colour in its callback.
            red = r;
            green = g;
            blue = b;

            serviceManager.switchColorSet(current_device.uid, r, g, b, color_set_listener);
        }
    }

    /**
     * Stores the sent colour on selected_model and on the Global.deviceList entry when that key
     * exists.
     */
    ServiceListener color_set_listener = new ServiceListener() {
        @Override
        public void OnSuccess(Object data, ENUM.SERVICE_TYPE service_type) {

            DeviceModel device = selected_model;
            device.R = red;
            device.G = green;
            device.B = blue;

            String strID = String.format("%d.%d.%d", Global.gateway_uid, device.uid, device.chid);

            if(Global.deviceList.containsKey(strID)) {
                DeviceModel _device = Global.deviceList.get(strID);
                _device.R = red;
                _device.G = green;
                _device.B = blue;
            }

            device_adapter.notifyDataSetChanged();

            dismissProgress();
        }

        @Override
        public void OnFailed(ENUM.SERVICE_TYPE service_type) {
            dismissProgress();
            Toast.makeText(DeviceViewActivity.this, "Control Failed", Toast.LENGTH_LONG).show();
        }
    };

    private void     showSliderDialog(boolean isCurtain)
    {
        // Opens at the device's current basicvalue; the listener is attached after showing, and an
        // OK press then reaches SliderListener.
        slider_dialog = new SliderDialog(DeviceViewActivity.this, devices.get(selected_device).basicvalue, isCurtain);
        slider_dialog.showDialog();
        slider_dialog.setListener(slider_listener);
    }

    private void     showSirenToneDialog()
    {
        // The siren dialog starts from the current basicvalue as its tone.
        sirenToneDialog = new SirenToneDialog(DeviceViewActivity.this, devices.get(selected_device).basicvalue);
        sirenToneDialog.showDialog();
        sirenToneDialog.setListener(sirenToneListener);
    }

    private void     showColorDimmerDialog()
    {
        DeviceModel device = devices.get(selected_device);

        // The colour dialog gets the whole device as well as its level.
        colorDimmerDialog = new ColorDimmerDialog(DeviceViewActivity.this, device.basicvalue, device);
        colorDimmerDialog.showDialog();
        colorDimmerDialog.setListener(colorDimmerListener);
    }

    private void     showFanModeDialog(boolean isFan)
    {
        // Fan and mode dialogs start from sensorvalue rather than basicvalue.
        fanmode_dialog = new ThermostatFanModeDialog(DeviceViewActivity.this, devices.get(selected_device).sensorvalue, isFan);
        fanmode_dialog.showDialog();
        fanmode_dialog.setListener(fanmode_listener);
    }

    private void     showTempDialog()
    {
        // The temperature dialog gets the value in tenths together with the device's current unit.
        temp_dialog = new ThermostatTempDialog(DeviceViewActivity.this, devices.get(selected_device).sensorvalue, devices.get(selected_device).sensorunit);
        temp_dialog.showDialog();
        temp_dialog.setListener(temp_listener);
    }

    private void     onoffSwitch(boolean isOnOff)
    {
        // Toggle rule: a nonzero basicvalue sends 0, and 0 sends max_val, which is 255 for every
        // current caller since they all pass true; 128 gives 0, 0 gives 255.
        int max_val = isOnOff ? 255 : 1;

        DeviceModel current_device = devices.get(selected_device);
        device_value = current_device.basicvalue != 0 ? 0 : max_val;

        progressDialog = ProgressDialog.show(DeviceViewActivity.this, "", "Updating State...");

        serviceManager.controlSwitch(current_device.uid, current_device.chid, device_value, control_listener);
    }

    private void    dismissProgress()
    {
        // Posted to the UI thread, with a null and showing check so it does nothing when no dialog
        // is open.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        });
    }
}
