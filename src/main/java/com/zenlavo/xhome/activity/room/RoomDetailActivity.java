/*
 * Shows the devices assigned to the current room and lets the user control them or remove them
 * from the room. On every resume the list is rebuilt from the room's target list in
 * Global.roomList, and each target is looked up in Global.deviceList under a
 * "gateway.device.channel" key. A tap first checks how recent the device's heartbeat is, then
 * toggles it or opens a control dialog chosen by functype; a long press offers removal. Each
 * dialog listener stores the requested value in device_value, shows a progress dialog and sends a
 * request through HttpServiceManager. The matching ServiceListener copies that value into the list
 * entry and the global map only on success, and selected_device carries the tapped position from
 * the click to that reply.
 */
package com.zenlavo.xhome.activity.room;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenlavo.xhome.R;
import com.zenlavo.xhome.activity.common.DeviceCategoryActivity;
import com.zenlavo.xhome.adapters.DeviceAdapter;
import com.zenlavo.xhome.models.DeviceModel;
import com.zenlavo.xhome.models.Sensor;
import com.zenlavo.xhome.models.TargetModel;
import com.zenlavo.xhome.services.ENUM;
import com.zenlavo.xhome.services.HttpServiceManager;
import com.zenlavo.xhome.services.ServiceListener;
import com.zenlavo.xhome.utils.Constants;
import com.zenlavo.xhome.utils.Global;
import com.zenlavo.xhome.utils.Utils;
import com.zenlavo.xhome.widgets.ColorDimmerDialog;
import com.zenlavo.xhome.widgets.ExpandableHeightListView;
import com.zenlavo.xhome.widgets.SimpleDialog;
import com.zenlavo.xhome.widgets.SirenToneDialog;
import com.zenlavo.xhome.widgets.SliderDialog;
import com.zenlavo.xhome.widgets.ThermostatFanModeDialog;
import com.zenlavo.xhome.widgets.ThermostatTempDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Map;

public class RoomDetailActivity extends AppCompatActivity {

    ImageView   room_image, room_icon;
    TextView    room_title;
    ExpandableHeightListView   device_list;
    RelativeLayout  add_layout;

    /**
     * Backing list handed to device_adapter in initContent; it is cleared and refilled in place
     * rather than replaced, so the adapter keeps the same object. Its entries are the same
     * DeviceModel objects that Global.deviceList holds, so changing an entry here also changes the
     * global one.
     */
    ArrayList<DeviceModel>  devices     = new ArrayList<DeviceModel>();

    DeviceAdapter           device_adapter;
    /**
     * Only one progress dialog is tracked: each request replaces this reference just before
     * sending, and dismissProgress closes whatever it points to when a reply arrives.
     */
    ProgressDialog          progressDialog;

    SimpleDialog            delete_dialog;

    DeleteDeviceListener    delete_listener;

    HttpServiceManager      serviceManager;

    ThermostatTempDialog    temp_dialog;
    TempListener            temp_listener;

    ThermostatFanModeDialog fanmode_dialog;
    FanModeListener         fanmode_listener;

    SliderDialog            slider_dialog;
    SliderListener          slider_listener;

    ColorDimmerDialog       colorDimmerDialog;
    ColorDimmerListener     colorDimmerListener;

    SirenToneDialog         sirenToneDialog;
    SirenToneListener       sirenToneListener;

    /**
     * Color picked in the color dimmer dialog, kept here until color_set_listener confirms the
     * request and copies it into the model.
     */
    int     red, green, blue;
    /**
     * selected_device is the position last tapped or long-pressed and is read again when the
     * asynchronous reply arrives, so it must still index the same entry in devices. device_value
     * is the value sent in the pending request and is written into the model only on success.
     */
    int     selected_device, device_value;
    /**
     * True while a thermostat setpoint change is in progress: the mode request goes out first, and
     * control_fanmode then sends the temperature instead of finishing.
     */
    boolean tempChanged = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_room_detail);

        // Views must be bound before initContent fills them and before initListeners attaches
        // handlers to device_list and add_layout.
        bindViews();
        initContent();
        initListeners();
    }

    @Override
    public void onResume(){
        super.onResume();

        // Rebuilding here rather than only in onCreate picks up devices added through
        // DeviceCategoryActivity when the user comes back.
        updateDevices();
    }

    private void bindViews(){
        room_image = findViewById(R.id.room_image);
        room_icon = findViewById(R.id.room_icon);
        room_title = findViewById(R.id.room_title);
        device_list = findViewById(R.id.device_list);
        add_layout = findViewById(R.id.add_layout);
    }

    private void initContent(){
        // Global.current_room must be set before this activity starts. Its title is also the key
        // into Global.roomList and the room name sent with a removal.
        room_title.setText(Global.current_room.title);
        room_image.setImageResource(Global.current_room.image);
        room_icon.setImageResource(Global.current_room.icon);

        device_adapter = new DeviceAdapter(this, devices);
        device_list.setAdapter(device_adapter);
        device_list.setExpanded(true);
    }

    private void initListeners(){
        serviceManager = HttpServiceManager.getInstance();

        // Each dialog listener is created once here and reused for every dialog shown later.
        delete_listener = new DeleteDeviceListener();
        slider_listener = new SliderListener();
        sirenToneListener = new SirenToneListener();
        fanmode_listener = new FanModeListener();
        temp_listener = new TempListener();
        colorDimmerListener = new ColorDimmerListener();

        device_list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // The position is remembered so DeleteDeviceListener and delete_service know which
                // entry to remove. Returning true consumes the long press, so no ordinary item
                // click follows it.
                selected_device = position;

                showDeleteDialog();

                return true;
            }
        });

        device_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                selected_device = position;

                DeviceModel item = devices.get(position);
                try {
                    // The heartbeat check runs only for devices that report a lastbeattime; other
                    // devices go straight to the control step.
                    if(item.lastbeattime != null) {
                        // Pattern handed to lastBeat to parse each matching entry's text
                        // heartbeat.
                        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

                        // Starts at zero, so if no entry in Global.deviceList has the tapped uid,
                        // the device counts as silent for more than six hours and is reported
                        // offline.
                        Long lastbeattime = Long.valueOf(0);

                        // Scans every entry with the tapped item's uid, whatever its channel, and
                        // keeps the newest heartbeat found among them.
                        for (Map.Entry<String, DeviceModel> entry : Global.deviceList.entrySet()) {
                            DeviceModel device = entry.getValue();

                            if (device.uid != item.uid)
                                continue;

                            // The string is parsed in the phone's default time zone, and a later
                            // lastbeattime_utc wins over it. A missing or unreadable string counts
                            // as no heartbeat.
                            Long devicelastbeat = device.lastBeat(format);

                            if (device.lastbeattime_utc > devicelastbeat)
                                devicelastbeat = device.lastbeattime_utc;

                            if (devicelastbeat > lastbeattime)
                                lastbeattime = devicelastbeat;
                        }

                        // Example: a last heartbeat seven hours ago gives now minus lastbeattime
                        // of 25,200,000 ms, above the 21,600,000 ms limit, so the tap only shows
                        // the toast. Smoke sensors are never blocked by this check.
                        long now = System.currentTimeMillis();

                        // offline after six hours without a heartbeat
                        if (now - lastbeattime > 21600000L && item.functype != Sensor.Smoke) {
                            Toast.makeText(RoomDetailActivity.this, "Device offline", Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }
                }catch (Exception ex){
                    // An exception during the check is only logged, and the tap goes on to the
                    // control step as if the device were online.
                    ex.printStackTrace();
                }

                // A temperature tap only flips the displayed unit locally and sends no request.
                // Types 11 to 21 and 27 to 29 do nothing, nor does any other type not matched
                // below. Switches, meter switches and door locks toggle at once without a dialog.
                if (item.functype == Sensor.Temperature)
                    ChangeTemperatureUnit(item);
                else if ((item.functype < 11 || item.functype > 21) &&
                        (item.functype < 27 || item.functype > 29))
                {
                    // Type 26 opens the slider in curtain mode; 24 and 30 open it without.
                    if (item.functype == Sensor.Dimmer || item.functype == 30 || item.functype == Sensor.Curtain)
                        showSliderDialog(item.functype == Sensor.Curtain);
                    else if (item.functype == Sensor.MeterSwitch || item.functype == Sensor.Switch || item.functype == Sensor.DoorLock)
                        onoffSwitch(true);
                    else if (item.functype == Sensor.Siren)
                        showSirenToneDialog();
                    else if (item.functype == Sensor.ThermostatFan)
                        showFanModeDialog(true);
                    else if (item.functype == Sensor.ThermostatMode)
                        showFanModeDialog(false);
                    else if (item.functype == Sensor.ThermostatTemperature)
                        showTempDialog();
                    else if (item.functype == Sensor.ColorDimmer)
                        showColorDimmerDialog();
                }
            }
        });

        add_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(RoomDetailActivity.this, DeviceCategoryActivity.class);

                // Passes Constants.ROOM_DETAIL as the "mode" extra for DeviceCategoryActivity to
                // read; a device added there shows up when onResume rebuilds the list.
                intent.putExtra("mode", Constants.ROOM_DETAIL);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in1, R.anim.slide_out1);
            }
        });
    }

    /**
     * Rebuilds devices from the room's targets in targetlist order. Example: with gateway_uid 5, a
     * target with dev_uid 12 and ch_id 1 is looked up as "5.12.1". Targets whose key is missing
     * from Global.deviceList are skipped, so the list can be shorter than targetlist.
     */
    private void updateDevices(){

        if (devices.size() > 0)
            devices.clear();

        // With no known devices at all, Global.roomList is not consulted, but the adapter is still
        // notified so stale rows disappear.
        if (Global.deviceList.size() <= 0) {
            device_adapter.notifyDataSetChanged();
            return;
        }

        String roomId = Global.current_room.title;
        ArrayList<TargetModel> targets = Global.roomList.get(roomId).targetlist;

        for (int i = 0; i < targets.size(); i ++) {
            int uid = targets.get(i).dev_uid;
            int chid = targets.get(i).ch_id;
            String key = String.format("%d.%d.%d", Global.gateway_uid, uid, chid);

            if (Global.deviceList.containsKey(key)){
                devices.add(Global.deviceList.get(key));
            }
        }

        device_adapter.notifyDataSetChanged();
    }

    private void showDeleteDialog(){
        // A new dialog is built on each long press, and every one of them uses the single
        // delete_listener.
        delete_dialog = new SimpleDialog(this, Constants.DELETE_DEVICE_ROOM, Global.current_room.title);
        delete_dialog.showDialog();

        delete_dialog.setListener(delete_listener);
    }

    /**
     * Reply to removeDeviceFromRoom. On success the entry at selected_device leaves the visible
     * list and its global entry's desc is emptied. The target with the same gateway, device and
     * channel is dropped from the room in Global.roomList, so the next updateDevices does not
     * bring it back.
     */
    ServiceListener delete_service = new ServiceListener() {
        @Override
        public void OnSuccess(Object object, ENUM.SERVICE_TYPE service_type) {
            DeviceModel removeDevice = devices.remove(selected_device);

            device_adapter.notifyDataSetChanged();
            TargetModel target = new TargetModel();
            target.if_id = Global.gateway_uid;
            target.dev_uid = removeDevice.uid;
            target.ch_id = removeDevice.chid;

            String key = String.format("%d.%d.%d", Global.gateway_uid, target.dev_uid, target.ch_id);
            if (Global.deviceList.containsKey(key))
                Global.deviceList.get(key).desc = "";
            Global.roomList.get(Global.current_room.title).remove_target(target);

            dismissProgress();
        }

        @Override
        public void OnFailed(ENUM.SERVICE_TYPE service_type) {
            // On failure nothing changes locally and the device stays in the list.
            dismissProgress();

            Toast.makeText(RoomDetailActivity.this, "Remove Device Failure.", Toast.LENGTH_LONG).show();
        }
    };

    /**
     * Posts the dismissal to the UI thread, so any reply callback can call it whatever thread
     * delivers the reply. The null and isShowing checks make extra calls harmless, as when both
     * color dimmer replies arrive.
     */
    private void dismissProgress(){
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if( progressDialog != null && progressDialog.isShowing()){
                    progressDialog.dismiss();
                }
            }
        });
    }

    /**
     * Runs when the delete dialog is confirmed. The dialog type argument is ignored, and the
     * device comes from selected_device.
     */
    class DeleteDeviceListener implements SimpleDialog.Simplelistener {
        @Override
        public void onOkButtonPressed(int type) {
            DeviceModel device = devices.get(selected_device);
            progressDialog = ProgressDialog.show(RoomDetailActivity.this, "", "Removing Device from Room...");

            // Sends the device's channel, device uid, gateway uid and room title; delete_service
            // handles the reply.
            serviceManager.removeDeviceFromRoom(device.chid, device.uid, Global.gateway_uid, Global.current_room.title, delete_service);
        }
    }

    /**
     * sensorvalue holds tenths of a degree, so it is divided by 10 before conversion and
     * multiplied back afterwards, and the int cast drops anything below a tenth. Example: 250 is
     * converted as 25.0. Because the entry is shared with Global.deviceList, the new value and
     * unit show there too.
     */
    private void ChangeTemperatureUnit(DeviceModel device){
        if (device.sensorunit == Sensor.Celsius)
            device.sensorvalue = (int)((Utils.convertCelciusToFahrenheit(device.sensorvalue / 10.0f)) * 10);
        else
            device.sensorvalue = (int)((Utils.convertFahrenheitToCelcius(device.sensorvalue / 10.0f)) * 10);
        // The unit flips after conversion, so the next tap converts back the other way.
        device.sensorunit = device.sensorunit == Sensor.Celsius ? Sensor.Fahrenheit : Sensor.Celsius;
        device_adapter.notifyDataSetChanged();
    }

    /**
     * Called only with true from the click handler, so the on value is 255. Example: basicvalue 0
     * sends 255, and any non-zero basicvalue sends 0.
     */
    private void onoffSwitch(boolean isMomentary){
        int deviceStatus = (isMomentary == true) ? 255 : 1;
        DeviceModel device = devices.get(selected_device);

        device_value = (device.basicvalue != 0) ? 0 : deviceStatus;
        progressDialog = ProgressDialog.show(RoomDetailActivity.this, "", "Updating State...");
        // control_listener copies device_value into basicvalue only on success, so the new state
        // shows only after the request succeeds.
        serviceManager.controlSwitch(device.uid, device.chid, device_value, control_listener);
    }

    /**
     * The slider starts at the device's current basicvalue, and SliderListener sends the chosen
     * value through the same controlSwitch path as a switch.
     */
    private void showSliderDialog(boolean isCurtain){
        slider_dialog = new SliderDialog(this, devices.get(selected_device).basicvalue, isCurtain);
        slider_dialog.showDialog();
        slider_dialog.setListener(slider_listener);
    }

    private void showSirenToneDialog() {
        sirenToneDialog = new SirenToneDialog(this, devices.get(selected_device).basicvalue);
        sirenToneDialog.showDialog();
        sirenToneDialog.setListener(sirenToneListener);
    }

    private void showColorDimmerDialog() {
        DeviceModel devModel = devices.get(selected_device);
        colorDimmerDialog = new ColorDimmerDialog(this, devModel.basicvalue, devModel);
        colorDimmerDialog.showDialog();
        colorDimmerDialog.setListener(colorDimmerListener);
    }

    /**
     * One dialog serves both fan and mode. It starts from sensorvalue, and the flag comes back in
     * onOkButtonPressed to choose the request.
     */
    private void showFanModeDialog(boolean isFan){
        fanmode_dialog = new ThermostatFanModeDialog(this, devices.get(selected_device).sensorvalue, isFan);
        fanmode_dialog.showDialog();
        fanmode_dialog.setListener(fanmode_listener);
    }

    private void showTempDialog(){
        temp_dialog = new ThermostatTempDialog(this, devices.get(selected_device).sensorvalue, devices.get(selected_device).sensorunit);
        temp_dialog.showDialog();
        temp_dialog.setListener(temp_listener);
    }

    /**
     * A setpoint change takes two requests: the thermostat's operating mode first, then the
     * temperature. control_fanmode sees tempChanged and chains to controlThermostatTemperature,
     * whose reply arrives in control_temp, so the progress dialog stays up across both requests.
     */
    class TempListener implements ThermostatTempDialog.TempListener {

        @Override
        public void onOkButtonPressed(int value) {
            tempChanged = true;

            DeviceModel device = devices.get(selected_device);
            device_value = value;
            // The mode is read from channel 33 of the same device, for example "5.12.33". If that
            // channel is not in the map, 3 is sent instead.
            String key = String.format("%d.%d.33", Global.gateway_uid, device.uid);
            int opmode = 3;
            if (Global.deviceList.containsKey(key)) {
                opmode = Global.deviceList.get(key).sensorvalue;
            }
            progressDialog = ProgressDialog.show(RoomDetailActivity.this, "", "Updating State...");

            serviceManager.controlThermostatMode(device.uid, opmode, control_fanmode);
        }
    }

    /**
     * Final step of a setpoint change. It clears tempChanged in both outcomes, so later fan or
     * mode replies are applied directly, and on success it stores the setpoint in sensorvalue.
     */
    ServiceListener control_temp = new ServiceListener() {
        @Override
        public void OnSuccess(Object object, ENUM.SERVICE_TYPE service_type) {
            tempChanged = false;

            DeviceModel device = devices.get(selected_device);
            device.sensorvalue = device_value;

            String key = String.format("%d.%d.%d", Global.gateway_uid, device.uid, device.chid);
            if (Global.deviceList.containsKey(key))
                Global.deviceList.get(key).sensorvalue = device_value;
            device_adapter.notifyDataSetChanged();
            dismissProgress();
        }

        @Override
        public void OnFailed(ENUM.SERVICE_TYPE service_type) {
            tempChanged = false;
            Toast.makeText(RoomDetailActivity.this, "Control Failed", Toast.LENGTH_LONG).show();
            dismissProgress();
        }
    };

    class FanModeListener implements ThermostatFanModeDialog.FanModeListener {

        @Override
        public void onOkButtonPressed(boolean isFan, int value) {
            DeviceModel device = devices.get(selected_device);
            device_value = value;

            progressDialog = ProgressDialog.show(RoomDetailActivity.this, "", "Updating State...");
            if(isFan)
                serviceManager.controlThermostatFan(device.uid, device_value, control_fanmode);
            else
                serviceManager.controlThermostatMode(device.uid, device_value, control_fanmode);
        }
    }

    /**
     * Reply to a fan or mode request. Without tempChanged it stores device_value as the new
     * sensorvalue and closes the progress dialog. With tempChanged the mode was only the first
     * step, so device_value, which still holds the setpoint, is sent as the temperature.
     */
    ServiceListener control_fanmode = new ServiceListener() {
        @Override
        public void OnSuccess(Object object, ENUM.SERVICE_TYPE service_type) {
            DeviceModel device = devices.get(selected_device);
            if(!tempChanged){
                device.sensorvalue = device_value;
                String key = String.format("%d.%d.%d", Global.gateway_uid, device.uid, device.chid);
                if (Global.deviceList.containsKey(key))
                    Global.deviceList.get(key).sensorvalue = device_value;
                device_adapter.notifyDataSetChanged();
                dismissProgress();
            } else {
                serviceManager.controlThermostatTemperature(device.uid, device_value, device.sensorunit, control_temp);
            }
        }

        @Override
        public void OnFailed(ENUM.SERVICE_TYPE service_type) {
            // Clearing tempChanged here keeps a failed mode step from making the next fan or mode
            // reply be treated as a setpoint.
            tempChanged = false;
            dismissProgress();
            Toast.makeText(RoomDetailActivity.this, "Control Failed", Toast.LENGTH_LONG).show();
        }
    };

    class SliderListener implements SliderDialog.SliderListener {

        @Override
        public void onOkButtonPressed(int value) {
            DeviceModel device = devices.get(selected_device);

            device_value = value;
            progressDialog = ProgressDialog.show(RoomDetailActivity.this, "", "Updating State...");
            serviceManager.controlSwitch(device.uid, device.chid, device_value, control_listener);
        }
    }

    class SirenToneListener implements SirenToneDialog.SirenToneListener {
        @Override
        public void onOkButtonPressed(int value) {
            DeviceModel device = devices.get(selected_device);

            device_value = value;
            progressDialog = ProgressDialog.show(RoomDetailActivity.this, "", "Updating State...");
            serviceManager.controlSwitch(device.uid, device.chid, device_value, control_listener);
        }
    }

    /**
     * Sends two independent requests at once: the level through controlSwitch and the color
     * through switchColorSet. Each reply dismisses the progress dialog, so it closes on whichever
     * reply comes first. Each reply applies only its own part: control_listener sets basicvalue,
     * and color_set_listener sets R, G and B.
     */
    class ColorDimmerListener implements ColorDimmerDialog.ColorDimmerListener {
        @Override
        public void onOkButtonPressed(int value, int r, int g, int b) {
            DeviceModel device = devices.get(selected_device);

            device_value = value;
            progressDialog = ProgressDialog.show(RoomDetailActivity.this, "", "Updating State...");
            serviceManager.controlSwitch(device.uid, device.chid, device_value, control_listener);

            red = r;
            green = g;
            blue = b;
            serviceManager.switchColorSet(device.uid, r, g, b, color_set_listener);
        }
    }

    /**
     * Shared reply for switch, slider, siren and color dimmer level requests. On success
     * device_value becomes basicvalue on the list entry and on the global entry under the same
     * key; on failure the model keeps its old value.
     */
    ServiceListener control_listener = new ServiceListener() {
        @Override
        public void OnSuccess(Object object, ENUM.SERVICE_TYPE service_type) {
            DeviceModel device = devices.get(selected_device);
            device.basicvalue = device_value;

            String key = String.format("%d.%d.%d", Global.gateway_uid, device.uid, device.chid);
            if (Global.deviceList.containsKey(key))
                Global.deviceList.get(key).basicvalue = device_value;

            device_adapter.notifyDataSetChanged();
            dismissProgress();
        }

        @Override
        public void OnFailed(ENUM.SERVICE_TYPE service_type) {
            dismissProgress();
            Toast.makeText(RoomDetailActivity.this, "Control Failed", Toast.LENGTH_LONG).show();
        }
    };

    ServiceListener color_set_listener = new ServiceListener() {
        @Override
        public void OnSuccess(Object object, ENUM.SERVICE_TYPE service_type) {
            // Reads back the color saved when the request was sent; a second color request before
            // this reply would already have overwritten these fields.
            DeviceModel devModel = devices.get(selected_device);
            devModel.R = red;
            devModel.G = green;
            devModel.B = blue;

            String key = String.format("%d.%d.%d", Global.gateway_uid, devModel.uid, devModel.chid);
            if (Global.deviceList.containsKey(key)) {
                Global.deviceList.get(key).R = red;
                Global.deviceList.get(key).G = green;
                Global.deviceList.get(key).B = blue;
            }

            device_adapter.notifyDataSetChanged();
            dismissProgress();
        }

        @Override
        public void OnFailed(ENUM.SERVICE_TYPE service_type) {
            dismissProgress();
            Toast.makeText(RoomDetailActivity.this, "Control Failed", Toast.LENGTH_LONG).show();
        }
    };
}
