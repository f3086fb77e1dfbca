/*
 * Lets the user pick a room for a device or, in CAMERA_ASSIGN mode, for the current camera. It
 * then calls the HTTP service and updates the shared Global room, device and camera maps.
 * updateRooms lists Global.roomList, keeps only rooms without a camera in camera mode, and checks
 * the device's current room. Moving a device chains two calls: remove from the old room through
 * remove_listener, which then adds to the new room through room_listener. A device with no current
 * room skips straight to adding. Each path shows a progress dialog that its listener dismisses.
 */
package com.zenlavo.xhome.activity.common;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenlavo.xhome.R;
import com.zenlavo.xhome.adapters.RoomAdapter;
import com.zenlavo.xhome.models.DeviceModel;
import com.zenlavo.xhome.models.RoomModel;
import com.zenlavo.xhome.models.TargetModel;
import com.zenlavo.xhome.services.ENUM;
import com.zenlavo.xhome.services.HttpServiceManager;
import com.zenlavo.xhome.services.ServiceListener;
import com.zenlavo.xhome.utils.Constants;
import com.zenlavo.xhome.utils.Global;

import java.util.ArrayList;
import java.util.Map;

public class RoomShowActivity extends AppCompatActivity {
    GridView room_list;
    RoomAdapter mAdapter;
    ArrayList<RoomModel> rooms = new ArrayList<>();
    int mode;
    DeviceModel device;
    HttpServiceManager serviceManager;
    ProgressDialog progressDialog;
    /**
     * Stored in a field because the listeners read it after the request finishes.
     */
    RoomModel selected_room;
    TextView title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_room_show);
        mode = getIntent().getIntExtra("mode", 0);
        // Non-camera modes read device.desc and device ids, so they need Global.assigning_device
        // set before launch.
        if (Global.assigning_device != null)
            device = Global.assigning_device;
        bindViews();
        initListeners();
        updateRooms();
    }

    private void bindViews() {
        room_list = findViewById(R.id.room_list);
        title = findViewById(R.id.textView48);
    }

    private void updateRooms() {
        if (mode == Constants.CAMERA_ASSIGN)
            title.setText("Select Room to Assign Camera");
        if (rooms.size() > 0) rooms.clear();
        // With no rooms it returns before setting any adapter, so the grid stays empty.
        if (Global.roomList.size() <= 0) return;
        // Global.roomList is keyed by room title, which is how the listeners look rooms up again.
        // The list order follows the map's iteration order.
        for (Map.Entry<String, RoomModel> entry : Global.roomList.entrySet()) {
            if (mode == Constants.CAMERA_ASSIGN) {
                if (entry.getValue().camera == null)
                    rooms.add(entry.getValue());
            } else rooms.add(entry.getValue());
        }
        mAdapter = new RoomAdapter(this, rooms);
        room_list.setAdapter(mAdapter);
        // Camera mode has no current room to check.
        if (mode == Constants.CAMERA_ASSIGN)
            return;
        int index = -1;
        // device.desc holds the title of the room the device is in, and the first room with that
        // title is taken as current.
        for ( int i = 0; i < rooms.size(); i ++ )
            if (rooms.get(i).title.equals(device.desc)) {
                index = i;
                break;
            }
        if ( index != -1 ){
            room_list.setItemChecked(index, true);
            room_list.requestFocus();
        }
    }

    private void initListeners() {
        serviceManager = HttpServiceManager.getInstance();
        room_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selected_room = rooms.get(position);
                if ( mode != Constants.CAMERA_ASSIGN) {
                    int index = -1;
                    for ( int i = 0; i < rooms.size(); i ++ )
                        if (rooms.get(i).title.equals(device.desc)) {
                            index = i;
                            break;
                        }
                    // Tapping the current room only shows a toast and sends no request.
                    if ( index == position) {
                        Toast.makeText(RoomShowActivity.this, "Already Assigned", Toast.LENGTH_LONG).show();
                        return;
                    }
                    // index -1 means the device's desc matches no listed room, so there is nothing
                    // to remove first.
                    if ( index != -1) {
                        progressDialog = ProgressDialog.show(RoomShowActivity.this, "", "Assign to Room Now...");
                        serviceManager.removeDeviceFromRoom(device.chid, device.uid, Global.gateway_uid, rooms.get(index).title, remove_listener);
                    } else {
                        progressDialog = ProgressDialog.show(RoomShowActivity.this, "", "Assign to Room Now...");
                        serviceManager.addDeviceToRoom(device.chid, device.uid, Global.gateway_uid, selected_room.title, room_listener);
                    }
                } else {
                    progressDialog = ProgressDialog.show(RoomShowActivity.this, "", "Assign to Room Now...");
                    // Cameras go straight to adding, using Global.current_camera's uid and
                    // password.
                    serviceManager.AddCameraToRoom(selected_room.title, Global.current_camera.uid, Global.current_camera.password, assignCameraListener);
                }
            }
        });
    }

    ServiceListener remove_listener = new ServiceListener() {
        @Override
        public void OnSuccess(Object result, ENUM.SERVICE_TYPE service_type) {
            // The old room is found again from device.desc, which has not changed yet. For a
            // device in "Kitchen" moved to "Bedroom", the target is dropped from
            // roomList["Kitchen"] here, then the add for "Bedroom" starts.
            int index = -1;
            for (int i = 0; i < rooms.size(); i ++)
                if (rooms.get(i).title.equals(device.desc)) {
                    index = i;
                    break;
                }
            if ( index != -1) {
                TargetModel target = new TargetModel();
                target.ch_id = device.chid;
                target.dev_uid = device.uid;
                target.if_id = Global.gateway_uid;
                Global.roomList.get(rooms.get(index).title).remove_target(target);
            }
            // The progress dialog stays up until room_listener completes this second step.
            serviceManager.addDeviceToRoom(device.chid, device.uid, Global.gateway_uid, selected_room.title, room_listener);
        }

        @Override
        public void OnFailed(ENUM.SERVICE_TYPE service_type) {
            dismissProgress();
            Toast.makeText(RoomShowActivity.this, "Assign Device to Room Failure", Toast.LENGTH_LONG).show();
        }
    };

    ServiceListener room_listener = new ServiceListener() {
        @Override
        public void OnSuccess(Object result, ENUM.SERVICE_TYPE service_type) {
            dismissProgress();
            TargetModel target = new TargetModel();
            target.ch_id = device.chid;
            target.dev_uid = device.uid;
            target.if_id = Global.gateway_uid;
            // Builds the same key format as Global.deviceList, so the ids must be integer types
            // for %d. For gateway 7, device 12 and channel 3, the key is "7.12.3". Updating desc
            // keeps the next preselection in step with the move.
            String dev_key = String.format("%d.%d.%d", Global.gateway_uid, target.dev_uid, target.ch_id);
            if (Global.deviceList.containsKey(dev_key))
                Global.deviceList.get(dev_key).desc = selected_room.title;
            if ( Global.roomList.containsKey(selected_room.title))
                Global.roomList.get(selected_room.title).add_target(target);
            // RESULT_OK tells the caller that the assignment changed.
            setResult(RESULT_OK);
            finish();
        }

        @Override
        public void OnFailed(ENUM.SERVICE_TYPE service_type) {
            dismissProgress();
            Toast.makeText(RoomShowActivity.this, "Assign Device to Room Failure", Toast.LENGTH_LONG).show();
        }
    };

    // AddCameraToRoom calls back on a worker thread, so both callbacks move to the UI thread.
    ServiceListener assignCameraListener = new ServiceListener() {
        @Override
        public void OnSuccess(Object result, ENUM.SERVICE_TYPE service_type) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dismissProgress();
                    // Global.cameraList is keyed by camera name, and the camera is renamed to the
                    // room title. The old key must be removed before the rename, or the old entry
                    // would be left behind.
                    Global.cameraList.remove(Global.current_camera.name);
                    Global.current_camera.name = selected_room.title;
                    Global.cameraList.put(selected_room.title, Global.current_camera);
                    // This assumes the chosen room is still in Global.roomList when the callback
                    // arrives.
                    Global.roomList.get(selected_room.title).camera = Global.current_camera;
                    finish();
                }
            });
        }

        @Override
        public void OnFailed(ENUM.SERVICE_TYPE service_type) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dismissProgress();
                    Toast.makeText(RoomShowActivity.this, "Assign Camera to Room Failure", Toast.LENGTH_LONG).show();
                }
            });
        }
    };

    private void dismissProgress() {
        // progressDialog stays null until the first request, hence the null check.
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
    }
}
