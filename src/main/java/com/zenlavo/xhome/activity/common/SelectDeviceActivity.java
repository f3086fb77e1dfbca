/*
 * Lists the devices from the shared device map that match the category passed in the intent, and
 * acts on an "Assign" tap according to the mode passed in the intent. Depending on that mode, a
 * tap adds the device to a scene on the server, moves it into a room, hands it back for a room
 * being created, sets it as an intelligent-scene trigger, or adds it as a scene component. Room
 * moves are chained: if the device already has a room, it is removed from that room first, and
 * that request's success callback then sends the add. The server callbacks update the shared
 * Global models before the activity finishes, and they read selected_device and scene_value set at
 * tap time.
 */
package com.zenlavo.xhome.activity.common;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ListView;
import android.widget.Toast;

import com.zenlavo.xhome.R;
import com.zenlavo.xhome.adapters.AssignDeviceAdapter;
import com.zenlavo.xhome.interfaces.ListItemClickListener;
import com.zenlavo.xhome.models.DeviceCategoryModel;
import com.zenlavo.xhome.models.DeviceModel;
import com.zenlavo.xhome.models.RoomModel;
import com.zenlavo.xhome.models.TargetModel;
import com.zenlavo.xhome.services.ENUM;
import com.zenlavo.xhome.services.HttpServiceManager;
import com.zenlavo.xhome.services.ServiceListener;
import com.zenlavo.xhome.utils.Constants;
import com.zenlavo.xhome.utils.Global;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

public class SelectDeviceActivity extends AppCompatActivity {
    ListView device_list;
    AssignDeviceAdapter device_adapter;
    /**
     * Read from the intent, with 0 when the extra is absent; it picks both the device filter and
     * what a tap does.
     */
    int mode;
    HttpServiceManager serviceManager;
    ProgressDialog progressDialog;
    DeviceCategoryModel current_category;
    ArrayList<DeviceModel> devices = new ArrayList<>();
    /**
     * Set on each tap and read later by the listeners when the server replies.
     */
    DeviceModel selected_device = null;
    // the value sent with the last scene request, stored in the new target
    int scene_value;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_select);

        mode = getIntent().getIntExtra("mode", 0);
        // updateDevices reads this category's title without a null check, so callers must always
        // pass it.
        current_category = (DeviceCategoryModel)getIntent().getSerializableExtra("category");
        // Cleared so that a caller only finds a device here when ROOM_CREATE picks one that needs
        // no removal.
        Global.current_device = null;

        // The order matters: the adapter must exist before initListeners registers on it and
        // before updateDevices notifies it.
        bindViews();
        initListeners();
        updateDevices();
    }

    private void bindViews() {
        device_list = findViewById(R.id.device_list);
        device_adapter = new AssignDeviceAdapter(this, devices, mode);
        device_list.setAdapter(device_adapter);
    }

    private void updateDevices() {
        // The list is cleared in place rather than replaced, because the adapter was given this
        // same list object in bindViews.
        if (devices.size() > 0) {
            devices.clear();
        }

        // A comma-separated list of functype codes, matched against each device by inTypes.
        String ftype = "";

        // Categories are matched by their localized title strings; if no title matches, ftype
        // stays empty.
        if (current_category.title.equals(getResources().getString(R.string.sensors_title)))
            ftype = "11,12,13,14,15,16,17,18,19,20,21,27,28,29";
        else if (current_category.title.equals(getResources().getString(R.string.switch_title))) {
            // In trigger mode, the switch category narrows to the single code "22".
            if (mode == Constants.INTELLIGENT_SCENE_DETAIL_TRIGGER)
                ftype = "22";
            else
                ftype = "22,23";
        }
        else if (current_category.title.equals(getResources().getString(R.string.sirene_title)))
            ftype = "25";
        else if (current_category.title.equals(getResources().getString(R.string.lights_title)))
            ftype = "24,30,41";
        else if (current_category.title.equals(getResources().getString(R.string.curtain_title)))
            ftype = "26";
        else if (current_category.title.equals(getResources().getString(R.string.locks_title)))
            ftype = "31";
        else if (current_category.title.equals(getResources().getString(R.string.thermostat_title)))
            ftype = "32,33,34";

        // For an unknown category the list stays empty and the adapter is not notified.
        if (ftype.isEmpty())
            return;

        Iterator<Map.Entry<String, DeviceModel>> iterator = Global.deviceList.entrySet().iterator();
        Map.Entry<String, DeviceModel> entry = null;
        DeviceModel device = null;

        while(iterator.hasNext()) {
            entry = iterator.next();
            device = entry.getValue();

            if (device.inTypes(ftype)) {

                // In component mode, devices that already match a target of the current
                // intelligent scene are left out, so they cannot be added twice.
                if (mode == Constants.INTELLIGENT_SCENE_DETAIL_COMPS) {
                    // skip devices that are already part of the intelligent scene
                    Iterator<TargetModel> sceneTargets = Global.current_intelligent_scene.scene.targetlist.iterator();
                    Boolean inScene = false;
                    while(sceneTargets.hasNext()) {
                        TargetModel target = sceneTargets.next();
                        if (target.isTheSameDevice(device)) {
                            inScene = true;
                            break;
                        }
                    }
                    if (inScene == false)
                        devices.add(device);
                }
                else
                    devices.add(device);
            }
        }

        device_adapter.notifyDataSetChanged();
    }

    private void initListeners() {
        serviceManager = HttpServiceManager.getInstance();
        device_adapter.setOnItemClickListener(new ListItemClickListener() {
            @Override
            public void onListItemClickListener(String action, int position) {
                // Only the "Assign" action is handled; any other action is ignored.
                if (action.equals("Assign")) {
                    selected_device = devices.get(position);

                    if (mode == Constants.SCENE_DETAIL) {
                        progressDialog = ProgressDialog.show(SelectDeviceActivity.this, "", "Assign Device to Scene Now...");


                        // Chooses the value sent with the scene request by functype: sensorvalue
                        // for 11–21, 27–29 and 32–34, and basicvalue for everything else. For
                        // example, functype 24 sends basicvalue and functype 33 sends sensorvalue.
                        // Because && binds tighter than ||, the two ranges on this line are tested
                        // separately.
                        if (selected_device.functype >= 11 && selected_device.functype <= 21 || selected_device.functype >= 27 && selected_device.functype <= 29)
                            position = selected_device.sensorvalue;
                        else if (selected_device.functype >= 32 && selected_device.functype <= 34)
                            position = selected_device.sensorvalue;
                        else
                            position = selected_device.basicvalue;

                        // Stored because scene_listener needs the same value when it records the
                        // target.
                        scene_value = position;
                        serviceManager.addDeviceToScene(selected_device.chid, selected_device.uid, Global.gateway_uid, Global.current_scene.title, position, scene_listener);
                    }
                    else if (mode == Constants.ROOM_DETAIL) {
                        // The device's current room is found by matching desc against the roomList
                        // keys. oldroom ends up equal to desc if it is a key, or "" otherwise.
                        String oldroom = "";
                        Iterator<Map.Entry<String, RoomModel>> iterator = Global.roomList.entrySet().iterator();
                        Map.Entry<String, RoomModel> entry = null;

                        while(iterator.hasNext()) {
                            entry = iterator.next();

                            if (selected_device.desc.equals(entry.getKey())) {
                                oldroom = entry.getKey();
                                break;
                            }
                        }

                        // A device already in the current room gets a toast and no request.
                        if (Global.current_room.title.equals(oldroom)) {
                            Toast.makeText(SelectDeviceActivity.this, "Already Assigned", Toast.LENGTH_LONG).show();
                            return;
                        }

                        // A device that has a room must be removed from it first, and
                        // remove_listener then sends the add. Otherwise the add is sent directly.
                        if (!oldroom.isEmpty()) {
                            progressDialog = ProgressDialog.show(SelectDeviceActivity.this, "", "Assign Device to Room Now...");
                            serviceManager.removeDeviceFromRoom(selected_device.chid, selected_device.uid, Global.gateway_uid, oldroom, remove_listener);
                        }
                        else {
                            progressDialog = ProgressDialog.show(SelectDeviceActivity.this, "", "Assign Device to Room Now...");
                            serviceManager.addDeviceToRoom(selected_device.chid, selected_device.uid, Global.gateway_uid, Global.current_room.title, room_listener);
                        }
                    }
                    else if (mode == Constants.ROOM_CREATE) {
                        String oldroom = "";
                        Iterator<Map.Entry<String, RoomModel>> iterator = Global.roomList.entrySet().iterator();
                        Map.Entry<String, RoomModel> entry = null;

                        while(iterator.hasNext()) {
                            entry = iterator.next();

                            if (selected_device.desc.equals(entry.getKey())) {
                                oldroom = entry.getKey();
                                break;
                            }
                        }

                        // When creating a room, only the removal is sent. A device with no room is
                        // returned at once through Global.current_device.
                        if (!oldroom.isEmpty()) {
                            progressDialog = ProgressDialog.show(SelectDeviceActivity.this, "", "Assign Device to Room Now...");
                            serviceManager.removeDeviceFromRoom(selected_device.chid, selected_device.uid, Global.gateway_uid, oldroom, remove_listener);
                        }
                        else {
                            // No dialog was shown on this path; dismissProgress handles that.
                            dismissProgress();
                            Global.current_device = selected_device;
                            finish();
                        }
                    }
                    else if (mode == Constants.INTELLIGENT_SCENE_DETAIL_TRIGGER) {
                        // The trigger is set only locally; no request is sent here.
                        Global.current_intelligent_scene.setDefaultTrigger(selected_device);
                        finish();
                    }
                    else if (mode == Constants.INTELLIGENT_SCENE_DETAIL_COMPS) {
                        // The component is added only locally, with value 0; no request is sent
                        // here.
                        TargetModel target = new TargetModel();
                        target.dev_uid = selected_device.uid;
                        target.ch_id = selected_device.chid;
                        target.if_id = Global.gateway_uid;
                        target.value = 0;
                        Global.current_intelligent_scene.scene.add_target(target);
                        finish();
                    }
                }
            }
        });
    }

    /**
     * Handles the reply to a removal from the device's old room, for both room modes.
     */
    ServiceListener remove_listener = new ServiceListener() {
        @Override
        public void OnSuccess(Object obj, ENUM.SERVICE_TYPE servicetype) {
            // In ROOM_CREATE the removal is the only request; the new room is left to the caller.
            // The device also leaves its old room locally; desc still holds that room's title.
            if (mode == Constants.ROOM_CREATE) {
                TargetModel target = new TargetModel();
                target.ch_id = selected_device.chid;
                target.dev_uid = selected_device.uid;
                target.if_id = Global.gateway_uid;
                // desc matched a roomList key when the item was tapped, so the lookup finds the
                // old room unless the map changed while the request was running.
                Global.roomList.get(selected_device.desc).remove_target(target);
                dismissProgress();
                Global.current_device = selected_device;
                finish();
            }
            else if (mode == Constants.ROOM_DETAIL) {
                // The old room is looked up again. If desc is no longer a key, the local removal
                // is skipped but the add is still sent.
                String oldroom = "";
                Iterator<Map.Entry<String, RoomModel>> iterator = Global.roomList.entrySet().iterator();
                Map.Entry<String, RoomModel> entry = null;

                while(iterator.hasNext()) {
                    entry = iterator.next();

                    if (selected_device.desc.equals(entry.getKey())) {
                        oldroom = entry.getKey();
                        break;
                    }
                }

                if (!oldroom.isEmpty()) {
                    TargetModel target = new TargetModel();
                    target.ch_id = selected_device.chid;
                    target.dev_uid = selected_device.uid;
                    target.if_id = Global.gateway_uid;
                    Global.roomList.get(oldroom).remove_target(target);
                }

                // The progress dialog stays open across this second request; room_listener closes
                // it.
                serviceManager.addDeviceToRoom(selected_device.chid, selected_device.uid, Global.gateway_uid, Global.current_room.title, room_listener);
            }
        }

        // On failure, the add is never sent and no local model is changed.
        @Override
        public void OnFailed(ENUM.SERVICE_TYPE servicetype) {
            dismissProgress();
            Toast.makeText(SelectDeviceActivity.this, "Assign Device to Room Failure", Toast.LENGTH_LONG).show();
        }
    };

    /**
     * Handles the reply to an add into Global.current_room. On success it records the device in
     * that room and points its desc at the room.
     */
    ServiceListener room_listener = new ServiceListener() {
        @Override
        public void OnSuccess(Object obj, ENUM.SERVICE_TYPE servicetype) {
            dismissProgress();

            // The target is built and the activity finishes only when a device was selected.
            if (selected_device != null) {
                TargetModel target = new TargetModel();
                target.ch_id = selected_device.chid;
                target.dev_uid = selected_device.uid;
                target.if_id = Global.gateway_uid;
                Global.current_room.add_target(target);

                // deviceList keys have the form gateway.device.channel; for example, gateway 5,
                // device 12 and channel 3 give "5.12.3".
                String devkey = String.format("%d.%d.%d", Global.gateway_uid, target.dev_uid, target.ch_id);
                if (Global.deviceList.containsKey(devkey)) {
                    DeviceModel device = Global.deviceList.get(devkey);
                    // desc is updated to the new room's title, so later lookups by desc find the
                    // new room.
                    device.desc = Global.current_room.title;
                }

                // RESULT_OK is set only on this path; every other path finishes without setting a
                // result.
                setResult(RESULT_OK);
                finish();
            }
        }

        @Override
        public void OnFailed(ENUM.SERVICE_TYPE servicetype) {
            dismissProgress();
            Toast.makeText(SelectDeviceActivity.this, "Add Device to Room Failure", Toast.LENGTH_LONG).show();
        }
    };

    /**
     * Handles the reply to a scene add. On success it records the target with the value that was
     * sent and appends the scene title to the device's scenedesc.
     */
    ServiceListener scene_listener = new ServiceListener() {
        @Override
        public void OnSuccess(Object obj, ENUM.SERVICE_TYPE servicetype) {
            dismissProgress();
            TargetModel target = new TargetModel();
            target.ch_id = selected_device.chid;
            target.dev_uid = selected_device.uid;
            target.if_id = Global.gateway_uid;
            // The stored target takes the value that the request sent.
            target.value = scene_value;
            Global.current_scene.add_target(target);

            String key = String.format("%d.%d.%d", Global.gateway_uid, target.dev_uid, target.ch_id);

            if(Global.deviceList.containsKey(key)) {
                DeviceModel device = Global.deviceList.get(key);
                // Scene titles build up with a trailing comma each. For example, adding to "Night"
                // and then "Away" gives "Night,Away," if scenedesc started empty.
                device.scenedesc += Global.current_scene.title+",";
            }

            finish();
        }

        @Override
        public void OnFailed(ENUM.SERVICE_TYPE servicetype) {
            dismissProgress();
            Toast.makeText(SelectDeviceActivity.this, "Add Device to Scene Failure", Toast.LENGTH_LONG).show();
        }
    };

    /**
     * Does nothing when no dialog was ever created or it is already closed.
     */
    private void dismissProgress() {
        if(progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
}
