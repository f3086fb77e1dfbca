/*
 * Keeps a bound Android service polling a gateway for device events, applying them to the shared
 * device map in Global, and reloading rooms, scenes, macros, schedules and cameras when the
 * gateway signals new data. A client binds, calls EventsBinder.getService with an activity, then
 * calls subscribeForEvents, which starts a loop on a single worker thread. In that loop,
 * invokeEvent asks for the events after currentSeq, and the answer passes through processResponse,
 * fromResultGetEvents and resolveEvent before the next run is submitted. Matching events reach
 * findShouldUpdateSensor and handleSensorEvent, which write device values and log them. A rising
 * data timestamp or a local gateway-status broadcast calls getAllGroup, whose group_listener
 * rebuilds the Global lists and calls onDataUpdate.
 */
package com.zenlavo.xhome.services;

import android.app.Activity;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.zenlavo.xhome.R;
import com.zenlavo.xhome.models.CameraModel;
import com.zenlavo.xhome.models.DeviceModel;
import com.zenlavo.xhome.models.IntelligentSceneModel;
import com.zenlavo.xhome.models.RoomModel;
import com.zenlavo.xhome.models.SceneModel;
import com.zenlavo.xhome.models.Sensor;
import com.zenlavo.xhome.models.Smart_EventCodeModel;
import com.zenlavo.xhome.models.ScheduleModel;
import com.zenlavo.xhome.models.Smart_EventModel;
import com.zenlavo.xhome.models.TargetModel;
import com.zenlavo.xhome.utils.Global;
import com.zenlavo.xhome.utils.TutkUtils;
import com.zenlavo.xhome.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceEventsService extends Service {
    /**
     * Activity passed to receiveEventAndRecordToLogger for every handled event; it stays null
     * until a client calls EventsBinder.getService.
     */
    private Activity mContext;

    /**
     * Returned from onBind; besides handing out the service, getService stores the caller's
     * activity in the outer mContext, so clients should obtain the service through it before
     * events arrive.
     */
    public class EventsBinder extends Binder {

        private DeviceEventsService service;

        public EventsBinder(DeviceEventsService service) {
            this.service = service;
        }

        /**
         * The activity given here becomes the context for logging events in handleSensorEvent.
         */
        public DeviceEventsService getService(Activity context) {
            mContext = context;
            return service;
        }
    }

    /**
     * Callbacks to the subscribed client: onEventAvailable after every processed batch, even an
     * empty one, and onDataUpdate after a full reload of the group data succeeds.
     */
    public interface EventsListener {
        void onEventAvailable(String message);
        void onDataUpdate();
    }
    /**
     * Action of the local broadcast that subscribeForEvents listens for; receiving it reloads all
     * group data through group_listener.
     */
    public static final String GATEWAY_STATUS_ACTION = "zenlavo.app.gateway.status.ACTION";
    /**
     * Sequence number of the newest event seen; each poll asks for currentSeq + 1. Being static,
     * it is shared by every instance of this service in the process.
     */
    public static int currentSeq;
    private ConnectivityManager cm;
    private boolean firstEvent = true; // true until the first batch of events has been processed; that batch is not applied to devices
    private EventsListener listener;
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.e("dean","receiver");
            // A missing "status" extra defaults to true, so only an explicit false skips the
            // reload.
            if(intent.getBooleanExtra("status",true)) {
                refreshAllDevicesStatus();
            }
        }
    };
    /**
     * Value of "send.dat_ts" from the last parsed batch; a later batch with a larger value
     * triggers a full reload through getAllGroup.
     */
    private long dataUpdateTimeStamp;
    private HttpServiceManager serviceManager = HttpServiceManager.getInstance();
    /**
     * One worker thread runs every poll, so runs never overlap and a run submitted while another
     * is active waits in the queue.
     */
    private ExecutorService executorService = Executors.newSingleThreadExecutor();
    /**
     * Receives each poll's result; both outcomes submit the next run, success after the batch has
     * been applied and failure at once, so the loop continues without any timer.
     */
    private ServiceListener event_listener = new ServiceListener() {
        @Override
        public void OnSuccess(Object response, ENUM.SERVICE_TYPE type) {
            processResponse(response);
        }

        @Override
        public void OnFailed(ENUM.SERVICE_TYPE type) {
            fetchNewEvents();
        }
    };

    /**
     * Sends one event request per run. The next run is submitted from the response callbacks, or
     * from here when no request could be sent.
     */
    private Runnable invokeEvent = new Runnable() {
        @Override
        public void run()
        {
            try {
                NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                boolean isConnected = activeNetwork != null && activeNetwork.isConnected();
                // && binds tighter than ||, so the request goes out either when the network is
                // connected and TutkUtils reports a connection, or whenever the current gateway is
                // not reached through a tunnel, whatever the network state.
                if(isConnected && TutkUtils.getInstance(DeviceEventsService.this).isConnected() || !Utils.isUsingTunnel(Global.current_gateway.gateway_uid))
                    serviceManager.GetEvent(currentSeq + 1, event_listener);
                else {
                    Log.e("DeviceEventsService", "No Internet connection or Gateway not connected...");
                    // No request was sent, so no callback will submit the next run; this
                    // submission keeps the loop alive and, with the sleep below, retries about
                    // once a second.
                    fetchNewEvents();
                }
                // The worker stays busy for this second, so a run submitted by a callback or by
                // the branch above waits behind it, keeping requests at least about a second
                // apart.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
                // An interrupted sleep submits the next run here so the loop is not lost.
                executorService.submit(invokeEvent);
            }
        }
    };
    /**
     * Asks the server for all group data; group_listener rebuilds the Global lists from the
     * answer.
     */
    private void refreshAllDevicesStatus(){
        serviceManager.getAllGroup(group_listener);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder, but all of them wrap this same service instance.
        return new EventsBinder(DeviceEventsService.this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Android calls onUnbind once all clients have disconnected, so the service stops itself
        // when the last client leaves.
        stopSelf();
        return super.onUnbind(intent);
    }

    public void subscribeForEvents(EventsListener listener) {
        // cm must be set before the first poll is submitted, because invokeEvent reads it on the
        // worker thread.
        cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        this.listener = listener;
        fetchNewEvents();
        LocalBroadcastManager.getInstance(getApplication()).registerReceiver(receiver,new IntentFilter(GATEWAY_STATUS_ACTION));
    }

    public void unsubscribeEvents() {
        this.listener = null;
        // shutdownNow interrupts the running poll and drops queued ones. Since fetchNewEvents
        // checks isShutdown, later callbacks submit nothing. A later subscribeForEvents on this
        // instance starts no polling, because the executor cannot be restarted.
        executorService.shutdownNow();
        LocalBroadcastManager.getInstance(getApplication()).unregisterReceiver(receiver);
    }

    /**
     * Queues the next poll unless the executor is shut down; if submitting throws, waitAndStart
     * retries after a pause.
     */
    private void fetchNewEvents() {
        try {
            if(!executorService.isShutdown())
                executorService.submit(invokeEvent);
        } catch (Exception e) {
            e.printStackTrace();
            waitAndStart();
        }
    }

    /**
     * Blocks whichever thread called it for five seconds, then tries fetchNewEvents again, which
     * can repeat while submission keeps failing; an interrupt during the sleep ends the retry.
     */
    private void waitAndStart() {
        try {
            Thread.sleep(5000);
            fetchNewEvents();
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

    private void processResponse(Object response) {
        String eventsString = (String) response;
        // Only the text before the first "<br>" is parsed as JSON; a response without "<br>" is
        // used whole.
        LinkedList<Smart_EventModel> events = fromResultGetEvents(eventsString.split("<br>")[0]);
        resolveEvent(events);
        // The next poll is queued only after resolveEvent has advanced currentSeq, so the next
        // request starts after this batch.
        fetchNewEvents();
    }

    /**
     * Parses a payload of the form {"eventLog": [...], "send.dat_ts": n} into events in array
     * order. Any exception stops parsing and returns what was built so far: nothing if a top-level
     * key is missing, or the events before a bad entry. In both cases dataUpdateTimeStamp is left
     * unchanged.
     */
    private LinkedList<Smart_EventModel> fromResultGetEvents(String str){
        LinkedList<Smart_EventModel> events = new LinkedList<>();
        try {
            JSONObject jobj = new JSONObject(str);
            JSONArray eventLogArray = jobj.getJSONArray("eventLog");
            long data_ts = jobj.getLong("send.dat_ts");
            int arrayLen = eventLogArray.length();
            for (int i = 0; i < arrayLen; i++) {
                JSONObject obj = eventLogArray.getJSONObject(i);
                Smart_EventModel event = new Smart_EventModel(obj);
                events.add(event);
            }
            // firstEvent is still true here for the first batch, so that batch only records its
            // timestamp as a baseline. After that, a strictly larger timestamp reloads all group
            // data; for example, a stored 1000 and a received 1005 call getAllGroup, while a
            // received 1000 does not.
            if(!firstEvent && data_ts > dataUpdateTimeStamp)
                serviceManager.getAllGroup(group_listener);
            dataUpdateTimeStamp = data_ts;
        }
         catch (Exception e) {
            e.printStackTrace();
        }

        return events;
    }

    /**
     * The first batch after subscribing is not applied to devices and only sets currentSeq. Later
     * events are applied only when their seq is above currentSeq, so a repeated event is skipped;
     * for example, currentSeq 10 and seqs 10, 11, 12 apply 11 and 12 and leave currentSeq at 12.
     */
    private void resolveEvent(LinkedList<Smart_EventModel> events) {
        for (Smart_EventModel e : events){
            if (e.seq > currentSeq && !firstEvent )
                findShouldUpdateSensor(e);
        }

        if(!events.isEmpty()) {
            // currentSeq takes the seq of the last event in the batch, not the largest one, so
            // batches must arrive in ascending order; an empty batch leaves it unchanged.
            currentSeq = events.getLast().seq;
        }

        if (firstEvent) {
            firstEvent = false;
        }

        if (listener != null) {
            // Sent after every successful response, including empty batches and the first batch.
            listener.onEventAvailable("Done!");
        }
    }

    /**
     * Applies one event to every device in Global.deviceList. A device whose uid and chid both
     * match goes through handleSensorEvent, while the battery codes match on uid alone and so
     * reach every channel entry with that uid. A device hit by several branches is counted once in
     * the set, and each collected device ends with updated set to true.
     */
    public void findShouldUpdateSensor(Smart_EventModel event) {
        // collect the devices touched by the event and mark them as updated
        Set<DeviceModel> updatedDevice = new HashSet<>();
        for (Map.Entry<String, DeviceModel> ele : Global.deviceList.entrySet()) {
            DeviceModel device = ele.getValue();
            if(event.uid == device.uid && event.chid == device.chid)
                updatedDevice.add(handleSensorEvent(mContext, device, event));
            // LowBattery sets the flag and BatteryChange clears it; both call updated() at once,
            // in addition to any call made inside handleSensorEvent.
            if(event.code == Smart_EventCodeModel.LowBattery && event.uid == device.uid) {
                device.isLowBattery = true;
                updatedDevice.add(device);
                device.updated();
            }
            if(event.code == Smart_EventCodeModel.BatteryChange && event.uid == device.uid) {
                device.isLowBattery = false;
                updatedDevice.add(device);
                device.updated();
            }
        }

        Iterator<DeviceModel> it = updatedDevice.iterator();
        while(it.hasNext()) {
            DeviceModel device = it.next();
            device.updated = true;
        }
    }


    /**
     * Applies the event to the device and records it to the logger.
     */
    public DeviceModel handleSensorEvent(Activity context, DeviceModel device, Smart_EventModel event) {
            // Each case stores the event's value in basicvalue or sensorvalue as the code
            // requires, then logs a text with a number. Codes 4112, 4113, 4114, 4115, 4116, 4120
            // and 4121 share one body. A code with no case and outside 4400 to 4499 changes no
            // value but still gets the timestamp update below.
            switch (event.code){
                // basicValue
                case 4101:
                    //button press
                    device.receiveEventAndRecordToLogger(context, event,"Triggered", 255);
                    break;
                // This case and 4103 store fixed values, 0xFF and 0, rather than the event's
                // value, and log the matching number.
                case 4102:
                    //switch change to open
                    device.basicvalue = 0xFF;
                    device.receiveEventAndRecordToLogger(context, event,"Change to Open", 255);
                    break;
                case 4103:
                    //switch change to close
                    device.basicvalue = 0;
                    device.receiveEventAndRecordToLogger(context, event,"Change to Close", 0);
                    break;
                case 4104:
                    //switch changed by another switch
                    device.basicvalue = event.basicValue;
                    // getValue reads the device after basicvalue is set, so the text shows the new
                    // value; 4107 and 4108 work the same way.
                    device.receiveEventAndRecordToLogger(context, event, Utils.getValue(device), 255);
                    break;
                case 4105:
                    //contact change to open
                    device.receiveEventAndRecordToLogger(context, event,"Triggered", 255);
                    break;
                case 4106:
                // Geo Sensor trigger on
                    device.receiveEventAndRecordToLogger(context, event,"Triggered", 255);
                    break;
                // 4110 and 4109 store the same value and text but log 0 and 255 respectively.
                case 4110:
                    device.sensorvalue = event.sensorValue;
                    device.receiveEventAndRecordToLogger(context, event,"Change to Triggered", 0);
                    break;
                case 4109:
                    device.sensorvalue = event.sensorValue;
                    device.receiveEventAndRecordToLogger(context, event,"Change to Triggered", 255);
                    break;
                case 4107:
                    //dim change
                    device.basicvalue = event.basicValue;
                    device.receiveEventAndRecordToLogger(context, event, Utils.getValue(device), 255);
                    break;
                // Zhinga +
                case 4108:
                    // 2Onoff Device
                    device.basicvalue = event.basicValue;
                    device.receiveEventAndRecordToLogger(context, event, Utils.getValue(device), 255);
                    break;
                // Seven codes fall through to this body; the logged number is the raw sensorvalue.
                case 4112:
                case 4113:
                    //blind open stop close
                case 4114:
                case 4115:
                    //blind change to percentage %
                case 4116:
                    //SMS Trigger ON
                case 4120:
                    //SMS Trigger OFF
                case 4121:
                    device.sensorvalue = event.sensorValue;
                    device.receiveEventAndRecordToLogger(context, event,"Change to "+Utils.getValue(device)+" "+Utils.getUnit(device), device.sensorvalue);
                    break;

                // sensorValue is in tenths of a degree. When the event's unit differs from the
                // device's, the value is divided by 10, converted to the other scale and
                // multiplied back by 10, and the int cast drops any further fraction; for example,
                // 250 from a Celsius event becomes 770 if the conversion gives 77.0. An event unit
                // other than Celsius is converted as Fahrenheit.
                case 4801:
                    //temper
                    if(event.dataUnit == device.sensorunit)
                        device.sensorvalue = event.sensorValue;
                    else
                        device.sensorvalue = (int)((event.dataUnit== Sensor.Celsius?Utils.convertCelciusToFahrenheit(event.sensorValue/10f):Utils.convertFahrenheitToCelcius(event.sensorValue/10f))*10);
                    // Both branches log sensorvalue / 10f, so the logged number is in degrees; for
                    // example, 770 logs 77.0.
                    if (device.sensorunit == Sensor.Fahrenheit)
                        device.receiveEventAndRecordToLogger(context, event,"Change to "+Utils.getValue(device)+" "+Utils.getUnit(device), device.sensorvalue / 10f);
                    else
                        device.receiveEventAndRecordToLogger(context, event,"Change to "+Utils.getValue(device)+" "+Utils.getUnit(device), device.sensorvalue / 10f);
                    break;
                case 4802:
                case 4803:
                case 4805:
                case 4806:
                    device.sensorvalue = event.sensorValue;
                    device.receiveEventAndRecordToLogger(context, event,"Change to "+Utils.getValue(device)+" "+Utils.getUnit(device), device.sensorvalue);
                    break;

                case 4804:
                    //humid
                    device.sensorvalue = event.sensorValue;
                    // Humidity is also stored in tenths, so 455 logs 45.5.
                    device.receiveEventAndRecordToLogger(context, event, "Change to " + Utils.getValue(device) + " " + Utils.getUnit(device), device.sensorvalue / 10f);
                    break;
                // Zhinga -
                case 4901:
                case 4902:
                    // Ranger
                    // Waterflow
                    device.sensorvalue = event.sensorValue;
                    // Unlike the other sensor cases, no unit is appended to this text.
                    device.receiveEventAndRecordToLogger(context, event, "Change to " + Utils.getValue(device), device.sensorvalue);
                    break;

                case 4903:
                    //energy
                    device.sensorvalue = event.sensorValue;
                    // Both branches log sensorvalue / 10f, whatever the unit.
                    if (device.sensorunit == 2)
                        device.receiveEventAndRecordToLogger(context, event,"Change to "+Utils.getValue(device)+" "+Utils.getUnit(device), device.sensorvalue / 10f);
                    else
                        device.receiveEventAndRecordToLogger(context, event,"Change to "+Utils.getValue(device)+" "+Utils.getUnit(device), device.sensorvalue / 10f);
                    break;
                case 4119:
                    //SOS Remote Trigger OFF
                    device.receiveEventAndRecordToLogger(context, event,"Trigger Off", 0);
                    break;
                case 4122: //SOS Panic
                    device.basicvalue = event.basicValue;
                    device.receiveEventAndRecordToLogger(context, event, "Panic triggered", 0);
                    break;

                case 4123: //Alarm Light
                    device.basicvalue = event.basicValue;
                    device.receiveEventAndRecordToLogger(context, event, Utils.getValue(device)+" "+Utils.getUnit(device), 255);
                    break;

                case 5001: //Counter 5-digits
                    device.sensorvalue = event.sensorValue;
                    device.receiveEventAndRecordToLogger(context, event,"Change to "+Utils.getValue(device)+" "+Utils.getUnit(device), device.sensorvalue);
                    break;

                // basicvalue is stored for every device type, and only the log text depends on
                // functype; a functype not listed here is stored without a log entry.
                case 5002: //Analog Output 0~255
                    device.basicvalue = event.basicValue;
                    if(device.functype==Sensor.SmartButton) {
                        device.receiveEventAndRecordToLogger(context, event, "Change to "+device.basicvalue, device.basicvalue);
                    }else if(device.functype==Sensor.Curtain){
                        device.receiveEventAndRecordToLogger(context, event, "Change to "+Utils.getValue(device)+" %", device.basicvalue);
                    }else if(device.functype==Sensor.DoorLock){ //Lock Unlock
                        // Only exactly 255 counts as locked; any other value logs UnLock with 0.
                        String state =  device.basicvalue==255?"Lock":"UnLock";
                        int value = device.basicvalue==255?255:0;
                        device.receiveEventAndRecordToLogger(context, event, "Change to "+state, value);
                    }else if(device.functype==Sensor.Dimmer){
                        device.receiveEventAndRecordToLogger(context, event, "Change to "+device.basicvalue+" %", device.basicvalue);
                    }else if(device.functype==Sensor.ColorDimmer){ //color sensor
                        // A color dimmer's R, G and B are copied here and again after the switch.
                        device.R = event.R;
                        device.G = event.G;
                        device.B = event.B;
                        device.receiveEventAndRecordToLogger(context, event, "Change to "+device.basicvalue+" %", device.basicvalue);
                    }else if(device.functype==Sensor.Siren){ //alarm
                        // Any nonzero value logs Alarm On with 255; only 0 logs Alarm Off.
                        String state =  device.basicvalue==0?"Alarm Off":"Alarm On";
                        int value = device.basicvalue==0?0:255;
                        device.receiveEventAndRecordToLogger(context, event, "Change to "+state, value);
                    }
                    break;

                default:
                    // Integer division selects codes 4400 to 4499, and the remainder is the button
                    // number; for example, 4407 / 100 is 44 and 4407 % 4400 is 7, logged as
                    // "Change to Button 7".
                    if (event.code / 100 == 44) {

                        //Button 1~30
                        device.sensorvalue = event.sensorValue;
                        device.receiveEventAndRecordToLogger(context, event,"Change to Button "+event.code%4400, device.sensorvalue);
                    }
                    break;
            }

        // Runs after every event for a color dimmer, so its color follows the event's R, G and B
        // even when the code only changed another value.
        if(device.functype == Sensor.ColorDimmer) { // color sensor
            device.R = event.R;
            device.G = event.G;
            device.B = event.B;
        }

        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // event.time is in seconds. The string uses the default time zone.
        Date date = new Date(event.time * 1000);
        device.lastbeattime = df.format(date);
        // lastbeattime_utc holds the same instant in milliseconds; for example, event.time 1000
        // gives 1000000.
        device.lastbeattime_utc = event.time * 1000;
        device.updated();

        Log.d("hadleSensorEvent", device.title +" == "+device.sensorvalue +" <<==>> "+event.uid +" =="+device.uid);
        // The instance passed in is returned, so the caller's set holds the live Global entry.
        return device;
    }

    /**
     * Rebuilds the Global lists from one server answer. The lists are cleared before parsing, so a
     * JSONException partway through leaves them partly filled and sends no onDataUpdate, while a
     * failed request leaves them untouched.
     */
    ServiceListener group_listener = new ServiceListener() {

        @Override
        public void OnSuccess(Object response, ENUM.SERVICE_TYPE type) {
            String res = (String) response;
            try {
                Global.cameraList.clear();
                Global.sceneList.clear();
                Global.roomList.clear();
                Global.intelligentsceneList.clear();
                Global.scheduleList.clear();
                Global.cameraList.clear();
                Global.duplicatedCameraList.clear();
                JSONObject jobject = new JSONObject(res);
                JSONObject targetNames = jobject.getJSONObject("targetNames");
                // Devices are neither added nor removed here; only their title, desc and scenedesc
                // change.
                for (Map.Entry<String,DeviceModel> d: Global.deviceList.entrySet()) {
                    // Rooms and scenes are read again below, so each device starts with none.
                    d.getValue().desc = d.getValue().scenedesc = "";
                    if (targetNames.has(d.getKey())) {
                        Global.deviceList.get(d.getKey()).title = targetNames.getString(d.getKey());
                    }
                }
                //rooms
                JSONArray roomsArray = jobject.getJSONArray("rooms");
                int arrayLen = roomsArray.length();
                for (int i = 0; i < arrayLen; i++) {
                    JSONObject roomJson = roomsArray.getJSONObject(i);
                    RoomModel room = new RoomModel();

                    String title = roomJson.getString("title");
                    room.title = title;
                    String icon_name = roomJson.getString("icon_name");
                    // The three resource arrays are parallel: the position of icon_name in
                    // room_title_list picks both the icon and the image. A name not in the list
                    // falls back to the custom room pictures. The arrays are obtained and recycled
                    // once per room.
                    String[] title_list = getResources().getStringArray(R.array.room_title_list);
                    final TypedArray iconId_list = getResources().obtainTypedArray(R.array.room_icon_list);
                    final TypedArray imageId_list = getResources().obtainTypedArray(R.array.room_image_list);

                    String cam_name = roomJson.getString("camera");
                    String cam_pass = roomJson.getString("camera_password");
                    // A room with an empty camera name gets no camera. Room cameras are keyed by
                    // name, so two rooms with the same camera name leave only the later one in
                    // cameraList.
                    if (!cam_name.isEmpty()) {
                        CameraModel cam = new CameraModel(cam_name,cam_pass,title);
                        room.camera = cam;
                        Global.cameraList.put(cam.name,cam);
                    }

                    int icon_index = new ArrayList<>(Arrays.asList(title_list)).indexOf(icon_name);
                    if (icon_index >= 0) {
                        room.icon = iconId_list.getResourceId(icon_index,0);
                        room.image = imageId_list.getResourceId(icon_index,0);
                    }
                    else {
                        room.icon = R.drawable.ic_customroom;
                        room.image = R.drawable.image_customroom;
                    }
                    iconId_list.recycle();
                    imageId_list.recycle();

                    JSONArray targetsArray = roomJson.getJSONArray("targets");
                    for (int j = 0; j < targetsArray.length(); j++) {
                        JSONObject targetJson = targetsArray.getJSONObject(j);
                        TargetModel target = new TargetModel(targetJson, true);
                        // Only targets on the current gateway are kept. A device key joins gateway
                        // uid, device uid and channel with dots, e.g. "5.12.1". A device listed in
                        // several rooms keeps the title of the last one as desc.
                        if (target.if_id == Global.gateway_uid) {
                            room.add_target(target);

                            String key = String.format("%d.%d.%d", Global.gateway_uid, target.dev_uid, target.ch_id);
                            if (Global.deviceList.containsKey(key)) {
                                Global.deviceList.get(key).desc = room.title;
                            }

                        }
                    }

                    // Rooms are keyed by title, so a later room with the same title replaces the
                    // earlier one.
                    Global.roomList.put(title,room);

                }

                //scenes
                JSONArray scenesArray = jobject.getJSONArray("scenes");
                for (int i = 0; i < scenesArray.length(); i++) {
                    JSONObject sceneJson = scenesArray.getJSONObject(i);
                    SceneModel scene = new SceneModel();
                    String title = sceneJson.getString("title");
                    scene.title = title;
                    String icon_name = sceneJson.getString("icon_name");
                    // Icons and images are chosen the same way as for rooms, falling back to the
                    // custom scene pictures.
                    String[] title_list = getResources().getStringArray(R.array.scene_title_list);
                    final TypedArray iconId_list = getResources().obtainTypedArray(R.array.scene_icon_list);
                    final TypedArray imageId_list = getResources().obtainTypedArray(R.array.scene_image_list);
                    int icon_index = new ArrayList<>(Arrays.asList(title_list)).indexOf(icon_name);
                    if (icon_index >= 0) {
                        scene.icon = iconId_list.getResourceId(icon_index,0);
                        scene.image = imageId_list.getResourceId(icon_index,0);
                    }
                    else {
                        scene.icon = R.drawable.ic_customscene;
                        scene.image = R.drawable.image_customscene;
                    }
                    iconId_list.recycle();
                    imageId_list.recycle();

                    JSONArray componentsArray = sceneJson.getJSONArray("comps");
                    for (int j = 0; j < componentsArray.length(); j++) {
                        JSONObject componentJson = componentsArray.getJSONObject(j);
                        TargetModel target = new TargetModel(componentJson, false);
                        if (target.if_id == Global.gateway_uid) {
                            scene.add_target(target);
                            String key = String.format("%d.%d.%d", Global.gateway_uid, target.dev_uid, target.ch_id);
                            if (Global.deviceList.containsKey(key)) {
                                // scenedesc collects every scene that holds the device, each
                                // followed by a comma, e.g. "Night,Away,".
                                Global.deviceList.get(key).scenedesc += scene.title+",";
                            }
                        }
                    }
                    Global.sceneList.put(title,scene);
                }
                //macros
                JSONArray macrosArray = jobject.getJSONArray("macros");
                for (int k = 0; k < macrosArray.length(); k++) {
                    JSONObject intelligentsceneObject = macrosArray.getJSONObject(k);
                    IntelligentSceneModel intelligentscene = new IntelligentSceneModel(intelligentsceneObject);
                    // Macros are keyed by title, so a duplicate title keeps the last one.
                    Global.intelligentsceneList.put(intelligentscene.title,intelligentscene);
                }
                // schedulers
                JSONArray schedulesArray = jobject.getJSONArray("schedules");
                for (int j = 0; j < schedulesArray.length(); j++) {
                    JSONObject scheduleJson = schedulesArray.getJSONObject(j);
                    ScheduleModel schedule = new ScheduleModel(scheduleJson);
                    // Schedules titled with "!@_mix_" or "!@_date_" belong to the macro named by
                    // the rest, e.g. "!@_mix_Good_Morning" gives "Good_Morning". Other schedules are
                    // never added to scheduleList. Macros are parsed first so this lookup can see
                    // them.
                    if (schedule.title.startsWith("!@_mix_") || schedule.title.startsWith("!@_date_")){
                        String intel_title = schedule.title.split("_", 3)[2];
                        Boolean match = false;
                        for (IntelligentSceneModel macro : Global.intelligentsceneList.values()) {
                            if (intel_title.equals(macro.title) ) {
                                match = true;
                                break;
                            }
                        }
                        // A matched schedule is stored under its full title. An unmatched one is
                        // deleted on the server with a body like
                        // {"schedules":[{"title":"!@_mix_Good_Morning"}]}, sent with null
                        // callbacks, so its outcome is not seen here.
                        if (match) Global.scheduleList.put(schedule.title,schedule);
                        else {
                            // remove schedule
                            try {
                                JSONObject js = new JSONObject();
                                js.put("title",schedule.title);
                                JSONArray js_array = new JSONArray();
                                js_array.put(js);
                                JSONObject js_json  = new JSONObject();
                                js_json.put("schedules",js_array);

                                serviceManager.JsonDel(js_json.toString(),null,null);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                }
                // A listed camera whose uid is already in cameraList, including room cameras added
                // above, goes to duplicatedCameraList instead; new ones are keyed by name.
                JSONArray jsonCameras = jobject.getJSONArray("cameras");
                for(int i = 0 ; i < jsonCameras.length(); i++){
                    JSONObject cameraJson = jsonCameras.getJSONObject(i);
                    CameraModel cameraModel = new CameraModel(cameraJson);

                    Boolean exist = false;
                    for (CameraModel cam : Global.cameraList.values()) {
                        if (cam.uid.equals(cameraModel.uid)) {
                            exist = true;
                            break;
                        }
                    }
                    if(!exist) Global.cameraList.put(cameraModel.name, cameraModel);
                    else Global.duplicatedCameraList.add(cameraModel);
                }

                // updateCameras is called only once cameraList holds both room cameras and listed
                // cameras.
                Global.cameraService.updateCameras();

                // This is reached only when the whole payload parsed without a JSONException. The
                // listener is gone if the client unsubscribed while the reload was in flight.
                if (listener != null)
                    listener.onDataUpdate();

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        // A failed reload changes nothing and is not retried here; the next rising send.dat_ts or
        // gateway-status broadcast asks again.
        @Override
        public void OnFailed(ENUM.SERVICE_TYPE type) {
        }
    };


}
