/*
 * Lets the user place the device held in Global.current_device into one of the rooms in
 * Global.roomList and rename it. onCreate binds the views, fills a horizontal room list and
 * preselects the room named in the device's desc field. Saving chains HTTP calls through
 * listeners: a remove from the original room when there is one, an add to the chosen room, then a
 * name update keyed by gateway, device and channel. Each success copies the change into the shared
 * Global maps. The last success returns RESULT_OK and closes the screen. Global.selected_room is
 * updated before each notifyDataSetChanged call on the room adapter.
 */
package com.zenlavo.xhome.activity.device;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenlavo.xhome.R;
import com.zenlavo.xhome.adapters.HorizontalRoomAdapter;
import com.zenlavo.xhome.interfaces.HorizontalListItemClickListener;
import com.zenlavo.xhome.models.RoomModel;
import com.zenlavo.xhome.models.TargetModel;
import com.zenlavo.xhome.services.ENUM;
import com.zenlavo.xhome.services.HttpServiceManager;
import com.zenlavo.xhome.services.ServiceListener;
import com.zenlavo.xhome.utils.Global;
import com.zenlavo.xhome.utils.Utils;

import java.util.ArrayList;
import java.util.Map;

public class DeviceAssignActivity extends AppCompatActivity implements HorizontalListItemClickListener, View.OnClickListener {
    RecyclerView room_list;
    RecyclerView.LayoutManager  layoutManager_room;
    ArrayList<RoomModel> rooms = new ArrayList<>();

    HttpServiceManager  serviceManager;

    LinearLayout assign_layout;
    HorizontalRoomAdapter room_adapter;
    TextView    device_name;
    EditText    edit_name, edit_desc;
    Button      btn_assign, btn_exclude, btn_save;
    /**
     * selected_room holds the title of the room picked in the list and origin_room the room the
     * device was in on entry; both stay empty for an unassigned device, and assignDevice uses them
     * to choose between remove, add or both.
     */
    String      selected_room = "", selected_deviceName="", origin_room = "";
    ProgressDialog  progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_assign);

        bindViews();
        initListeners();
        // updateRooms must run before initContent, because initContent searches the filled rooms
        // list for the index of the device's current room.
        updateRooms();
        initContent();
    }

    private void bindViews() {
        device_name = findViewById(R.id.device_name);
        edit_name = findViewById(R.id.edit_name);
        edit_desc = findViewById(R.id.edit_desc);
        btn_assign = findViewById(R.id.btn_assign);
        btn_exclude= findViewById(R.id.btn_exclude);
        btn_save = findViewById(R.id.btn_save);

        assign_layout = findViewById(R.id.assign_layout);

        room_list = findViewById(R.id.room_list);
        layoutManager_room = new LinearLayoutManager(this,LinearLayoutManager.HORIZONTAL,false);
        room_list.setLayoutManager(layoutManager_room);
    }

    private void initListeners() {
        serviceManager = HttpServiceManager.getInstance();

        btn_assign.setOnClickListener(this);
        btn_exclude.setOnClickListener(this);
        btn_save.setOnClickListener(this);
    }

    private void updateRooms() {
        // Rooms are copied in the map's iteration order, so adapter positions index this list; the
        // listeners later look rooms up in Global.roomList by title.
        for (Map.Entry<String, RoomModel> room : Global.roomList.entrySet())
            rooms.add(room.getValue());
        // "Rooms" is the title handed back to onHorizontalListItemClickListener, which switches on
        // it.
        room_adapter = new HorizontalRoomAdapter(this,rooms,"Rooms");
        room_adapter.setOnItemClickListener(this);
        room_list.setAdapter(room_adapter);
    }

    private void initContent() {
        device_name.setText(Global.current_device.title);
        edit_name.setText(Global.current_device.title);
        // Puts the cursor at the end of the prefilled name.
        edit_name.setSelection(Global.current_device.title.length());

        // The room picker stays hidden until btn_assign is pressed.
        assign_layout.setVisibility(View.GONE);

        // A non-empty desc is taken as the room the device is already in; when it is empty,
        // Global.selected_room becomes -1 so no room index is set.
        if(!Global.current_device.desc.isEmpty()) {
            origin_room = Global.current_device.desc;
            selected_room = origin_room;
            btn_assign.setText("Assigned in "+ origin_room);
            // Example: with desc "Kitchen" and room titles Hall, Kitchen, the loop sets
            // Global.selected_room to 1 and redraws; if no title matches, the index keeps its
            // earlier value.
            for(int i=0; i<rooms.size(); i++) {
                String title = rooms.get(i).title;
                if(origin_room.equals(title)) {
                    Global.selected_room = i;
                    room_adapter.notifyDataSetChanged();
                    break;
                }
            }
        }
        else
            Global.selected_room = -1;
    }

    @Override
    public void onHorizontalListItemClickListener(String title, int pos) {
        // Only the "Rooms" list is handled; other titles fall through and do nothing.
        switch(title) {
            case "Rooms":
                Global.selected_room = pos;
                room_adapter.notifyDataSetChanged();
                // pos indexes the local rooms list, the same list the adapter was built from.
                selected_room = rooms.get(pos).title;
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.btn_assign:
                assign_layout.setVisibility(View.VISIBLE);
                break;
            case R.id.btn_exclude:
                // Excluding opens DeviceSearchActivity and finishes this screen without any
                // service call.
                startActivity(new Intent(this, DeviceSearchActivity.class));
                overridePendingTransition(R.anim.slide_in1, R.anim.slide_out1);
                this.finish();
                break;
            case R.id.btn_save:
                assignDevice();
                break;
        }
    }

    private void assignDevice() {
        // A save needs a chosen or existing room and a non-empty name; each failed check shows an
        // alert and sends nothing.
        if(selected_room.isEmpty() && origin_room.isEmpty()) {
            Utils.showAlert(this,"Warning","Room is not selected.");
            return;
        }

        selected_deviceName = edit_name.getText().toString();
        if(selected_deviceName.isEmpty()) {
            Utils.showAlert(this,"Warning","You should Fill Device Name.");
            return;
        }

        int ch_id = Global.current_device.chid, dev_id = Global.current_device.uid;
        // The add request waits for the remove to succeed (delete_listener sends it), so the
        // gateway removes before it adds. Choosing the original room again still removes and
        // re-adds it.
        if(!origin_room.isEmpty())
            serviceManager.removeDeviceFromRoom(ch_id, dev_id, Global.gateway_uid, Global.current_device.desc, delete_listener);

        if(!selected_room.isEmpty()) {
            // The dialog stays up across the whole chain; it is dismissed on a failure callback or
            // after the name update succeeds.
            progressDialog = ProgressDialog.show(this,"","Saving...");
            // When origin_room is set, the add is sent from delete_listener instead, so here it is
            // sent only for a device with no previous room.
            if(origin_room.isEmpty())
                serviceManager.addDeviceToRoom(ch_id, dev_id, Global.gateway_uid, selected_room, assignDev_listener);
        }
    }

    /**
     * Runs once the server confirms the remove: it drops the target from the original room's local
     * model, then sends the add for selected_room.
     */
    ServiceListener  delete_listener = new ServiceListener() {
        @Override
        public void OnSuccess(Object obj, ENUM.SERVICE_TYPE type) {
            TargetModel targetModel = new TargetModel();
            targetModel.ch_id = Global.current_device.chid;
            targetModel.dev_uid = Global.current_device.uid;
            targetModel.if_id = Global.gateway_uid;
            targetModel.value = Global.current_device.basicvalue;

            Global.roomList.get(origin_room).remove_target(targetModel);
            serviceManager.addDeviceToRoom(targetModel.ch_id, targetModel.dev_uid, Global.gateway_uid, selected_room, assignDev_listener);
        }

        @Override
        public void OnFailed(ENUM.SERVICE_TYPE type) {
            // Dialog work is posted with runOnUiThread, as in the other listeners, so it runs on
            // the main thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dismissProgress();
                }
            });
        }
    };

    /**
     * Adds the device to the chosen room's local model and sets its desc to that room, so the next
     * visit to this screen preselects it, then sends the name update.
     */
    ServiceListener assignDev_listener = new ServiceListener() {
        @Override
        public void OnSuccess(Object obj, ENUM.SERVICE_TYPE type) {
            TargetModel target = new TargetModel();
            target.ch_id = Global.current_device.chid;
            target.dev_uid = Global.current_device.uid;
            target.if_id = Global.gateway_uid;
            target.value = Global.current_device.basicvalue;

            Global.roomList.get(selected_room).add_target(target);
            Global.current_device.desc = selected_room;

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Clearing the field is harmless here, because selected_deviceName was already
                    // read in assignDevice and the name update below uses that value.
                    edit_name.setText("");
                    Toast.makeText(DeviceAssignActivity.this, "Device Successfuly Assigned.", Toast.LENGTH_LONG).show();
                }
            });

            // Target key: gateway.device.channel
            String target_key = String.format("%d.%d.%d",Global.gateway_uid, Global.current_device.uid, Global.current_device.chid);
            // Example: gateway 5, device 12, channel 3 give the key "5.12.3", the same format
            // addtarget_listener uses to find the entry in Global.deviceList.
            serviceManager.addTargetname(target_key, selected_deviceName, addtarget_listener);
        }

        @Override
        public void OnFailed(ENUM.SERVICE_TYPE type) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(DeviceAssignActivity.this,"Assign Device Operation Failure.",Toast.LENGTH_LONG).show();
                    dismissProgress();
                }
            });
        }
    };

    ServiceListener addtarget_listener = new ServiceListener() {
        @Override
        public void OnSuccess(Object obj, ENUM.SERVICE_TYPE type) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The key is rebuilt from the same globals, so the cached device gets the new
                    // title; a key not in the map is skipped.
                    String dev_key = String.format("%d.%d.%d",Global.gateway_uid, Global.current_device.uid, Global.current_device.chid);
                    if(Global.deviceList.containsKey(dev_key))
                        Global.deviceList.get(dev_key).title = selected_deviceName;

                    dismissProgress();
                    // Global.assigned_device keeps the device after this screen finishes with
                    // RESULT_OK.
                    Global.assigned_device = Global.current_device;
                    setResult(RESULT_OK);
                    finish();
                }
            });
        }

        @Override
        public void OnFailed(ENUM.SERVICE_TYPE type) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dismissProgress();
                }
            });
        }
    };

    private void dismissProgress() {
        // The null check covers a failure before any dialog was created, and isShowing skips a
        // dialog that is already closed.
        if(progressDialog!=null && progressDialog.isShowing())
            progressDialog.dismiss();
    }
}
