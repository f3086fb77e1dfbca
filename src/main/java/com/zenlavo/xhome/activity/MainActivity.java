/*
 * Loads a gateway's configuration into the shared Global lists, then opens either the setup wizard
 * or the room view. onCreate shows a progress dialog and sends two requests: the interface query,
 * whose listener sets Global.gateway_uid and then asks for the device list, and a version query.
 * The device listener builds one DeviceModel per kept channel, keyed "gateway.device.channel". It
 * then asks for the P2P id, the groups and the NTP server. The group listener fills rooms, scenes,
 * macros, schedules and cameras, links them to those devices, and finally navigates, while the NTP
 * listener chains three time requests of its own.
 */
package com.zenlavo.xhome.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;

import com.zenlavo.xhome.R;
import com.zenlavo.xhome.activity.gateway.GatewayHomeActivity;
import com.zenlavo.xhome.activity.mainview.RoomViewActivity;
import com.zenlavo.xhome.activity.wizard.WizardHomeActivity;
import com.zenlavo.xhome.models.CameraModel;
import com.zenlavo.xhome.models.DeviceModel;
import com.zenlavo.xhome.models.EventLogger;
import com.zenlavo.xhome.models.IntelligentSceneModel;
import com.zenlavo.xhome.models.RoomModel;
import com.zenlavo.xhome.models.SceneModel;
import com.zenlavo.xhome.models.Sensor;
import com.zenlavo.xhome.models.ScheduleModel;
import com.zenlavo.xhome.models.TargetModel;
import com.zenlavo.xhome.services.CameraService;
import com.zenlavo.xhome.services.ENUM.SERVICE_TYPE;
import com.zenlavo.xhome.services.HttpServiceManager;
import com.zenlavo.xhome.services.ServiceListener;
import com.zenlavo.xhome.utils.Global;
import com.zenlavo.xhome.utils.NTP;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each ServiceListener below is one step of the load sequence, and their chaining makes
 * Global.gateway_uid and Global.deviceList ready before the group reply is parsed.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * Singleton from HttpServiceManager.getInstance(), set in onCreate before any request is sent.
     */
    HttpServiceManager serviceManager;
    /**
     * Created in initContent and closed through dismissProgress by the group listener and the
     * failure paths.
     */
    ProgressDialog progressDialog;

    /**
     * Second step: turns the device reply into DeviceModel entries, then sends the P2P id, group
     * and NTP requests.
     */
    ServiceListener device_listener = new ServiceListener() {
        @Override
        public void OnSuccess(Object result, SERVICE_TYPE type) {
            String res_json = (String) result;
            // Cleared before parsing, so a reload replaces entries instead of merging; if the JSON
            // is malformed the list stays empty and later navigation depends on rooms alone.
            Global.deviceList.clear();
            try {
                JSONObject obj = new JSONObject(res_json);
                JSONArray arr_device = obj.getJSONArray("device");

                for (int i = 0; i < arr_device.length(); i++) {
                    JSONObject obj_device = arr_device.getJSONObject(i);
                    // A JSONException inside one device skips that device's remaining channels,
                    // keeps channels already added and moves on to the next device.
                    try{
                        // Get device(interface)'s unique id, battery value
                        int uid = obj_device.getInt("uid");
                        int battery = obj_device.getInt("battery");
                        // Get channel's matched data
                        JSONArray arr_channel = obj_device.getJSONArray("channel");
                        for(int j=0;j< arr_channel.length();j++) {
                            JSONObject obj_channel = arr_channel.getJSONObject(j);
                            int functype = obj_channel.getInt("functype");
                            int chid = obj_channel.getInt("chid");
                            // skip uid 510 and unsupported function types
                            if (uid == 510 || (functype < Sensor.Temperature || functype > Sensor.ThermostatTemperature) && functype != Sensor.ColorDimmer)
                                continue;
                            // Only channels that passed the filter reach here; each becomes its
                            // own model, so a device with three kept channels gives three entries
                            // sharing uid and battery.
                            DeviceModel model = new DeviceModel();
                            model.uid = uid;
                            model.chid = chid;
                            model.functype = functype;
                            model.ctrltype = obj_channel.getInt("ctrltype");
                            model.basicvalue = obj_channel.getInt("basicvalue");
                            model.sensorunit = obj_channel.getInt("sensorunit");

                            model.sensorvalue = obj_channel.getInt("sensorvalue");
                            model.battery = battery;
                            model.lastbeattime = obj_channel.getString("lastbeattime");
                            // lastbeattime is required, and a missing one throws and skips the
                            // rest of the device; lastbeattime_utc and switch_color are optional.
                            if (obj_channel.has("lastbeattime_utc"))
                                model.lastbeattime_utc = obj_channel.getLong("lastbeattime_utc");
                            if (obj_channel.has("switch_color")) {
                                JSONObject obj_switch_color = obj_channel.getJSONObject("switch_color");
                                if (obj_switch_color.has("comp_value")) {
                                    JSONArray comp_array = obj_switch_color.getJSONArray("comp_value");
                                    try {
                                        // Entries 2, 3 and 4 of comp_value are read as red, green
                                        // and blue; fewer than five entries or a missing value
                                        // throws, is caught, and leaves R, G and B untouched by
                                        // this code while the channel is still added.
                                        int R = comp_array.getJSONObject(2).getInt("value");
                                        int G = comp_array.getJSONObject(3).getInt("value");
                                        int B = comp_array.getJSONObject(4).getInt("value");
                                        model.R = R;
                                        model.G = G;
                                        model.B = B;
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            int icon;
                            String title;
                            // Sets the icon and a default title per functype; titles may later be
                            // replaced by user names from targetNames in the group listener.
                            // Thermostat titles append the device uid, so uid 12 gives "Thermostat
                            // Mode - 12".
                            switch (functype) {
                                case Sensor.Temperature:
                                    icon =  R.drawable.ic_temperature_sensor;
                                    title = "Temperature Sensor";
                                    break;
                                case Sensor.Illumination:
                                    icon =  R.drawable.ic_temperature_sensor;
                                    title = "Illumination Sensor";
                                    break;
                                case Sensor.DoorWindow:
                                    icon =  R.drawable.ic_doorwindow_sensor;
                                    title = "Door / Window Sensor";
                                    break;
                                case Sensor.PIR:
                                    icon =  R.drawable.ic_motion_sensor;
                                    title = "PIR Sensor";
                                    break;
                                case Sensor.Humidity:
                                    icon =  R.drawable.ic_temperature_sensor;
                                    title = "Humidity Sensor";
                                    break;
                                case Sensor.GPIO:
                                    icon =  R.drawable.ic_sensor;
                                    title = "GPIO";
                                    break;
                                case Sensor.Smoke:
                                    icon =  R.drawable.ic_smoke_sensor;
                                    title = "Smoke Sensor";
                                    break;
                                case Sensor.CO:
                                    icon =  R.drawable.ic_smoke_sensor;
                                    title = "CO Sensor";
                                    break;
                                case Sensor.CO2:
                                    icon =  R.drawable.ic_smoke_sensor;
                                    title = "CO2 Sensor";
                                    break;
                                case Sensor.Flood:
                                    icon =  R.drawable.ic_flood_sensor;
                                    title = "Flood Sensor";
                                    break;
                                case Sensor.Glass:
                                    icon =  R.drawable.ic_glassbreak_sensor;
                                    title = "Glass Break Sensor";
                                    break;
                                case Sensor.MeterSwitch:
                                    icon =  R.drawable.ic_switch;
                                    title = "Meter Switch";
                                    break;
                                case Sensor.Switch:
                                    icon =  R.drawable.ic_switch;
                                    title = getResources().getString(R.string.switch_title);
                                    break;
                                case Sensor.Dimmer:
                                    icon =  R.drawable.ic_light;
                                    title = "Dimmer";
                                    break;
                                case Sensor.Siren:
                                    icon =  R.drawable.ic_sirene;
                                    title = getResources().getString(R.string.sirene_title);
                                    break;
                                case Sensor.Curtain:
                                    icon =  R.drawable.ic_curtain;
                                    title = getResources().getString(R.string.curtain_title);
                                    break;
                                case Sensor.Remote:
                                    icon =  R.drawable.ic_switch;
                                    title = "Remote";
                                    break;
                                case Sensor.SmartButton:
                                    icon =  R.drawable.ic_switch;
                                    title = "Button";
                                    break;
                                case Sensor.MeterSensor:
                                    icon =  R.drawable.ic_sensor;
                                    title = "Meter Sensor";
                                    break;
                                // Matched by literal value rather than a Sensor constant.
                                case 30:
                                    icon =  R.drawable.ic_light;
                                    title = getResources().getString(R.string.lights_title);
                                    break;
                                case Sensor.DoorLock:
                                    icon =  R.drawable.ic_locks;
                                    title = getResources().getString(R.string.locks_title);
                                    break;
                                case Sensor.ThermostatFan:
                                    icon =  R.drawable.ic_thermostat;
                                    title = "Thermostat Fan - " + uid;
                                    break;
                                case Sensor.ThermostatMode:
                                    icon =  R.drawable.ic_thermostat;
                                    title = "Thermostat Mode - " + uid;
                                    break;
                                case Sensor.ThermostatTemperature:
                                    icon =  R.drawable.ic_thermostat;
                                    title = "Thermostat Temperature - " + uid;
                                    break;
                                case Sensor.ColorDimmer:
                                    icon =  R.drawable.ic_light;
                                    title = "Color Dimmer";
                                    break;
                                // Reached by any functype that passes the filter above but has no
                                // case here.
                                default:
                                    icon =  R.drawable.ic_sensor;
                                    title = "Unknown";
                                    break;
                            }
                            model.icon = icon;
                            model.title = title;
                            model.desc = "";
                            model.scenedesc = "";
                            // The logger key joins gateway, device, channel and function type with
                            // underscores: gateway 1, uid 5, chid 2, functype 30 give "1_5_2_30".
                            model.logger = new EventLogger(MainActivity.this, Global.gateway_uid + "_" + model.uid + "_" + model.chid + "_" + model.functype);
                            // The key is "gateway.uid.chid", for example "1.5.2"; the group
                            // listener rebuilds the same format to find devices. A repeated uid
                            // and chid pair replaces the earlier entry.
                            Global.deviceList.put(String.format("%d.%d.%d", Global.gateway_uid, uid, chid), model);
                        }
                    }catch(JSONException e){
                        e.printStackTrace();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // These three requests are sent whether or not parsing succeeded. Only the group reply
            // navigates away, and it arrives after deviceList has been filled here.
            serviceManager.getTutkUuid(uid_listener);

            serviceManager.getAllGroup(group_listener);

            serviceManager.GetNtpServer(ntp_listener, SERVICE_TYPE.GET_NTP_SERVER);
        }
        @Override
        public void OnFailed(SERVICE_TYPE type) {
            // On failure the wizard or room view choice uses whatever the Global lists already
            // hold.
            updateDefault();
            dismissProgress();
        }
    };

    /**
     * Stores the text before the first "<br>" as the gateway's P2P id; on success it neither
     * navigates nor closes the dialog.
     */
    ServiceListener uid_listener = new ServiceListener() {
        @Override
        public void OnSuccess(Object result, SERVICE_TYPE type) {
            String res_json = (String) result;
            try{
                Global.GATEWAY_P2PUuid = res_json.split("<br>")[0];
            }catch(Exception e){
                e.printStackTrace();
            }
        }
        @Override
        public void OnFailed(SERVICE_TYPE type) {
            dismissProgress();
        }
    };

    /**
     * Final step: rebuilds rooms, scenes, macros, schedules and cameras from the group reply,
     * links them to devices, starts the camera service and navigates.
     */
    ServiceListener group_listener = new ServiceListener() {
        @Override
        public void OnSuccess(Object result, SERVICE_TYPE type) {
            String res_json = (String) result;

            try {
                // Every list is cleared first, so a reload keeps no stale rooms, scenes, schedules
                // or cameras.
                Global.cameraList.clear();
                Global.sceneList.clear();
                Global.roomList.clear();
                Global.intelligentsceneList.clear();
                Global.scheduleList.clear();
                Global.cameraList.clear();
                Global.duplicatedCameraList.clear();

                JSONObject jsonObject = new JSONObject(res_json);

                // Check device name/title
                JSONObject obj_targets = jsonObject.getJSONObject("targetNames");
                // Replaces default titles with user names keyed in the same "gateway.uid.chid"
                // form as deviceList; devices with no entry keep the title chosen in
                // device_listener.
                for (Map.Entry<String, DeviceModel> entry : Global.deviceList.entrySet()) {
                    if (obj_targets.has(entry.getKey())) {
                        Global.deviceList.get(entry.getKey()).title = obj_targets.getString(entry.getKey());
                    }
                }
                // Load user defined rooms
                JSONArray arr_rooms = jsonObject.getJSONArray("rooms");
                for (int i = 0; i < arr_rooms.length(); i++) {
                    JSONObject obj_room = arr_rooms.getJSONObject(i);
                    RoomModel model = new RoomModel();
                    String title = obj_room.getString("title");
                    model.title = title;
                    String icon_name = obj_room.getString("icon_name");
                    // Check room icon
                    String[] arr_icons = getResources().getStringArray(R.array.room_title_list);
                    TypedArray arr_icons_id = getResources().obtainTypedArray(R.array.room_icon_list);
                    TypedArray arr_images_id = getResources().obtainTypedArray(R.array.room_image_list);

                    //    Get default room's camera information.
                    String cameraName = obj_room.getString("camera");
                    String cameraUserPassword = obj_room.getString("camera_password");
                    // An empty name means the room has no camera; otherwise the camera is stored
                    // under its name, so cameras in the "cameras" array with the same uid count as
                    // duplicates later.
                    if (!cameraName.isEmpty()) {
                        CameraModel cameraInfo = new CameraModel(cameraName, cameraUserPassword, title);
                        model.camera = cameraInfo;
                        Global.cameraList.put(cameraInfo.name, cameraInfo);
                    }

                    int idx_icon = (new ArrayList<>(Arrays.asList(arr_icons))).indexOf(icon_name);
                    // An unknown icon_name gives index -1 and falls back to the custom room icon
                    // and image.
                    if (idx_icon >= 0) {
                        model.icon = arr_icons_id.getResourceId(idx_icon, 0);
                        model.image = arr_images_id.getResourceId(idx_icon, 0);
                    } else {
                        model.icon = R.drawable.ic_customroom;
                        model.image = R.drawable.image_customroom;
                    }
                    // Both TypedArrays are obtained anew for each room and are recycled before the
                    // next iteration.
                    arr_icons_id.recycle();
                    arr_images_id.recycle();

                    // Add room targets
                    JSONArray arr_targets = obj_room.getJSONArray("targets");
                    for (int j = 0; j < arr_targets.length(); j++) {
                        JSONObject obj_target = arr_targets.getJSONObject(j);
                        TargetModel target = new TargetModel(obj_target, true);
                        // Check interface id
                        if (target.if_id == Global.gateway_uid) {
                            model.add_target(target);
                            // check if configured
                            String key = String.format("%d.%d.%d", Global.gateway_uid, target.dev_uid, target.ch_id);
                            if (Global.deviceList.containsKey(key)) {
                                // desc holds a single room title, so a device listed in several
                                // rooms keeps the last room processed.
                                Global.deviceList.get(key).desc = model.title;
                            }
                        }
                    }
                    // Rooms are keyed by title, so a repeated title replaces the earlier room.
                    Global.roomList.put(title, model);
                }
                // Load user defined scenes
                JSONArray arr_scenes = jsonObject.getJSONArray("scenes");
                for (int i = 0; i < arr_scenes.length(); i++) {
                    JSONObject obj_scene = arr_scenes.getJSONObject(i);
                    SceneModel model = new SceneModel();
                    String title = obj_scene.getString("title");
                    model.title = title;
                    String icon_name = obj_scene.getString("icon_name");
                    // Check scene icon
                    String[] arr_icons = getResources().getStringArray(R.array.scene_title_list);
                    TypedArray arr_icons_id = getResources().obtainTypedArray(R.array.scene_icon_list);
                    TypedArray arr_images_id = getResources().obtainTypedArray(R.array.scene_image_list);
                    // Same parallel-array lookup as for rooms, with the custom scene icon and
                    // image as fallback.
                    int idx_icon = (new ArrayList<>(Arrays.asList(arr_icons))).indexOf(icon_name);
                    if (idx_icon >= 0) {
                        model.icon = arr_icons_id.getResourceId(idx_icon, 0);
                        model.image = arr_images_id.getResourceId(idx_icon, 0);
                    } else {
                        model.icon = R.drawable.ic_customscene;
                        model.image = R.drawable.image_customscene;
                    }
                    arr_icons_id.recycle();
                    arr_images_id.recycle();
                    // Add scene targets
                    JSONArray arr_targets = obj_scene.getJSONArray("comps");
                    for (int j = 0; j < arr_targets.length(); j++) {
                        JSONObject obj_target = arr_targets.getJSONObject(j);
                        TargetModel target = new TargetModel(obj_target, false);
                        if (target.if_id == Global.gateway_uid) {
                            model.add_target(target);
                            String key = String.format("%d.%d.%d", Global.gateway_uid, target.dev_uid, target.ch_id);
                            if (Global.deviceList.containsKey(key)) {
                                DeviceModel device = Global.deviceList.get(key);
                                // Scene titles accumulate with a trailing comma: a device in
                                // scenes Night and Away ends with "Night,Away,". scenedesc starts
                                // empty because device_listener reset it.
                                device.scenedesc += model.title + ",";
                            }
                        }
                    }
                    Global.sceneList.put(title, model);
                }
                // Load user defined macros (intelligent scenes)
                JSONArray arr_macros = jsonObject.getJSONArray("macros");
                // Macros are loaded before schedules because the schedule check below looks up
                // their titles.
                for (int i = 0; i < arr_macros.length(); i++) {
                    JSONObject obj_macro = arr_macros.getJSONObject(i);
                    IntelligentSceneModel model = new IntelligentSceneModel(obj_macro);
                    Global.intelligentsceneList.put(model.title, model);
                }
                // Load user defined schedules
                JSONArray arr_schedules = jsonObject.getJSONArray("schedules");
                for (int i = 0; i < arr_schedules.length(); i++) {
                    JSONObject obj_schedule = arr_schedules.getJSONObject(i);
                    ScheduleModel model = new ScheduleModel(obj_schedule);
                    // Only titles starting with "!@_mix_" or "!@_date_" go on to be kept or
                    // deleted; any other schedule is skipped without being stored.
                    if (!model.title.startsWith("!@_mix_") && !model.title.startsWith("!@_date_"))
                        continue;
                    // The macro name is the rest after the second "_", so "!@_mix_Wake_Up" gives
                    // "Wake_Up".
                    String scene_title = model.title.split("_", 3)[2];
                    //  Check the schedule is created by intelligent scene template or not
                    Boolean check_exist = false;
                    for (IntelligentSceneModel scene : Global.intelligentsceneList.values()) {
                        if (scene_title.equals(scene.title)) {
                            check_exist = true;
                            break;
                        }
                    }
                    // A schedule whose macro is not among the loaded intelligent scenes is sent
                    // for deletion with no listener, so the result is not checked, and it is not
                    // stored locally.
                    if (check_exist) {
                        Global.scheduleList.put(model.title, model);
                    } else {//remove invalid schedule
                        try {
                            JSONObject deleteJson = new JSONObject();
                            deleteJson.put("title", model.title);
                            JSONArray arr = new JSONArray();
                            arr.put(deleteJson);
                            JSONObject del_json = new JSONObject();
                            del_json.put("schedules", arr);
                            serviceManager.JsonDel(del_json.toString(), null, null);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                //    Load camera information.
                JSONArray arrCamera = jsonObject.getJSONArray("cameras");
                // A camera whose uid matches one already in cameraList goes to
                // duplicatedCameraList; that includes room cameras and earlier entries of this
                // array. Otherwise it is stored by name.
                for (int i = 0; i < arrCamera.length(); i++) {
                    JSONObject objCamera = arrCamera.getJSONObject(i);
                    CameraModel camera = new CameraModel(objCamera);
                    //    Check duplicated camera
                    Boolean checkCameraExist = false;
                    for (CameraModel localCamera : Global.cameraList.values()) {
                        if (localCamera.uid.equals(camera.uid)) {
                            checkCameraExist = true;
                            break;
                        }
                    }
                    if (!checkCameraExist) {
                        Global.cameraList.put(camera.name, camera);
                    } else {//  This camera was duplicated which user already registered as default room camera.
                        Global.duplicatedCameraList.add(camera);
                    }
                }
                // Started only after cameraList is complete; updateDefault then navigates and
                // finishes this activity.
                StartCameraService();
                updateDefault();
            } catch (JSONException e) {
                e.printStackTrace();
                // A malformed reply stops parsing wherever it fails, leaving the lists partly
                // filled, and shows the error dialog instead of navigating.
                showErrorDialog();
            }
            // Runs after both success and parse failure, so the dialog is closed either way.
            dismissProgress();
        }
        @Override
        public void OnFailed(SERVICE_TYPE type) {
            updateDefault();
            dismissProgress();
        }
    };

    /**
     * Keeps the text before the first "<br>" as the gateway version; this request runs alongside
     * the interface chain.
     */
    ServiceListener gateway_version_listener = new ServiceListener() {
        @Override
        public void OnSuccess(Object result, SERVICE_TYPE type) {
            String res_json = (String) result;
            try{
                Global.gateway_ver = res_json.split("<br>")[0];
            }catch(Exception e){
                e.printStackTrace();
            }
        }
        @Override
        public void OnFailed(SERVICE_TYPE type) {
            dismissProgress();
        }
    };

    ServiceListener interface_listener = new ServiceListener() {
        @Override
        public void OnSuccess(Object result, SERVICE_TYPE type) {
            String res_json = (String) result;
            try {
                JSONObject obj = new JSONObject(res_json);
                JSONArray arr_iface = obj.getJSONArray("iface");
                // Only the first interface is read; when its uid is null the previous
                // Global.gateway_uid is kept and used for the device request.
                JSONObject obj_iface = arr_iface.getJSONObject(0);
                if(!obj_iface.isNull("uid")){
                    Global.gateway_uid = obj_iface.getInt("uid");
                }
                // The device request must follow the interface reply because it needs the gateway
                // uid.
                serviceManager.getDevice(Global.gateway_uid, device_listener);
            } catch (JSONException e) {
                // On a parse error only the dialog is closed; no further request is sent and the
                // activity stays on this screen.
                dismissProgress();
            }
        }
        @Override
        public void OnFailed(SERVICE_TYPE type) {
            // A refused login or an unreachable gateway: say so and go back to the gateway list.
            dismissProgress();
            showErrorDialog();
        }
    };

    /**
     * Runs three requests in turn, told apart by SERVICE_TYPE: server name, then sync time, then
     * time zone. A parse error in a step is caught and the next request is still sent, while a
     * failed request ends the chain.
     */
    ServiceListener ntp_listener = new ServiceListener() {
        @Override
        public void OnSuccess(Object result, SERVICE_TYPE type) {
            switch(type){
                case GET_NTP_SERVER:
                    try{
                        // The server name is derived by NTP.getServerName from the text before the
                        // first "<br>"; on error Global.ntp_serverName keeps its previous value.
                        Global.ntp_serverName = NTP.getServerName(result.toString().split("<br>")[0]);
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                    serviceManager.GetNtpSyncTime(ntp_listener, SERVICE_TYPE.GET_NTP_SYNC_TIME);
                    break;
                case GET_NTP_SYNC_TIME:
                    try{
                        // A reply that is not an integer throws NumberFormatException, is caught,
                        // and leaves Global.synctime unchanged.
                        Global.synctime = Integer.parseInt(result.toString().split("<br>")[0]);
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                    serviceManager.GetTimeZone(ntp_listener, SERVICE_TYPE.GET_TIMEZONE);
                    break;
                case GET_TIMEZONE:
                    try{
                        // The reply is a 1-based index into the keys of NTP.getTimezones() in
                        // their iteration order, so 1 selects the first key. A 0 or an
                        // out-of-range value throws, is caught, and leaves Global.gatewayTime
                        // unchanged.
                        int time_index = Integer.parseInt(result.toString().split("<br>")[0]);
                        LinkedList<String> times = new LinkedList<String>();
                        times.addAll(NTP.getTimezones().keySet());
                        Global.gatewayTime = times.get(time_index - 1);
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    break;
            }
        }
        @Override
        public void OnFailed(SERVICE_TYPE type) {
            dismissProgress();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The service manager must be set before initContent sends its requests.
        initServiceManager();
        initContent();
    }

    private void initContent() {
        // The dialog stays up until a listener calls dismissProgress.
        progressDialog = ProgressDialog.show(this, "", "Loading Gateway...");

        // Both requests are sent at once; only the interface reply continues the load sequence.
        serviceManager.getInterface(interface_listener);
        serviceManager.getGatewayVer(gateway_version_listener);
    }

    private void initServiceManager() {
        serviceManager = HttpServiceManager.getInstance();
    }

    /**
     * Decides from the sizes of deviceList and roomList alone: having either a device or a room
     * opens the room view. Both branches finish this activity.
     */
    private void updateDefault() {
        // if there is no device or room registered, start wizard activity
        if (Global.deviceList.size() == 0 && Global.roomList.size() == 0) {
            startActivity(new Intent(this, WizardHomeActivity.class));
            finish();
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        } else {// show room view activity
            startActivity(new Intent(this, RoomViewActivity.class));
            finish();
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        }
    }

    /**
     * Its OK button opens the gateway list and finishes this activity.
     */
    private void showErrorDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Unable to load Gateway details. Click OK to relaunch and connect.").setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Intent intent = new Intent(MainActivity.this, GatewayHomeActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                        Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
            }
        });

        builder.create().show();
    }

    /**
     * Called only after cameraList and duplicatedCameraList have been filled by the group
     * listener.
     */
    private void StartCameraService() {
        Intent startIntent = new Intent(this, CameraService.class);
        startService(startIntent);
    }

    /**
     * Checks for null and isShowing, so repeated calls from several listeners do nothing after the
     * first.
     */
    private void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
}
