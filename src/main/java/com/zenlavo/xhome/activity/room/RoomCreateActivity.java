/*
 * Runs the screen that creates a new room. The user types a name, picks a room category from a
 * grid or a dialog, and collects devices on another screen. That screen hands each device back
 * through Global.current_device, which onResume picks up. Saving checks the name against
 * Global.roomList and calls serviceManager.addRoom. If devices were collected, that success chains
 * into addDevicesToRoom, and the room is stored locally only after both calls succeed; with no
 * devices it is stored at once and RoomDetailActivity opens. Icons and images are found by the
 * position of the chosen title in room_title_list, so room_icon_list and room_image_list must line
 * up with it index by index.
 */
package com.zenlavo.xhome.activity.room;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Toast;

import com.zenlavo.xhome.R;
import com.zenlavo.xhome.activity.common.DeviceCategoryActivity;
import com.zenlavo.xhome.adapters.DeleteDeviceAdapter;
import com.zenlavo.xhome.adapters.RoomAdapter;
import com.zenlavo.xhome.interfaces.ListItemClickListener;
import com.zenlavo.xhome.models.DeviceModel;
import com.zenlavo.xhome.models.RoomModel;
import com.zenlavo.xhome.models.TargetModel;
import com.zenlavo.xhome.services.ENUM;
import com.zenlavo.xhome.services.HttpServiceManager;
import com.zenlavo.xhome.services.ServiceListener;
import com.zenlavo.xhome.utils.Constants;
import com.zenlavo.xhome.utils.Global;
import com.zenlavo.xhome.utils.Utils;
import com.zenlavo.xhome.widgets.ExpandableHeightGridView;
import com.zenlavo.xhome.widgets.RoomImageDialog;

import java.util.ArrayList;
import java.util.Arrays;

public class RoomCreateActivity extends AppCompatActivity implements View.OnClickListener{

    EditText edit_name;
    Button btn_assign, room_image, btn_save;

    ListView device_list;
    /**
     * Devices picked for the new room, in the order they were added; the adapter shows this same
     * list object, so changes need notifyDataSetChanged.
     */
    ArrayList<DeviceModel> devices = new ArrayList<>();
    DeleteDeviceAdapter device_adapter;

    ExpandableHeightGridView category_list;
    RoomAdapter mAdapter;
    ArrayList<RoomModel> rooms;

    ScrollView scrollView;

    HttpServiceManager serviceManager;
    ProgressDialog progressDialog;

    RoomImageDialog imageDialog;
    RoomImageListener image_listener;
    /**
     * Title of the chosen room category, or empty when none is chosen; addRoom turns empty into
     * "Custom Room" before sending.
     */
    String selected_roomimage="";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_room_create);

        // Clears values left by an earlier visit, so a stale device is not added on the first
        // onResume.
        Global.current_device = null;
        Global.selected_roomimage = "";

        bindViews();
        initListeners();
        updateRoomCategory();
    }

    @Override
    public void onResume(){
        super.onResume();

        // A device placed in Global.current_device while another screen was in front is added
        // here. The contains check stops a repeat, as judged by DeviceModel's equals. The global
        // is then reset so the next resume does not add the device again.
        if(Global.current_device != null && !devices.contains(Global.current_device)){
            devices.add(Global.current_device);
            device_adapter.notifyDataSetChanged();
            Global.current_device = null;
        }
    }

    private void bindViews(){
        edit_name = findViewById(R.id.edit_name);
        btn_assign = findViewById(R.id.btn_assign);
        room_image = findViewById(R.id.room_image);
        btn_save = findViewById(R.id.btn_save);

        device_list = findViewById(R.id.device_list);
        device_adapter = new DeleteDeviceAdapter(this, devices);
        device_list.setAdapter(device_adapter);

        category_list = findViewById(R.id.category_list);
        category_list.setExpanded(true);

        scrollView = findViewById(R.id.scrollView);
    }

    private void initListeners(){
        serviceManager = HttpServiceManager.getInstance();

        image_listener = new RoomImageListener();

        btn_assign.setOnClickListener(this);
        room_image.setOnClickListener(this);
        btn_save.setOnClickListener(this);

        device_adapter.setOnItemClickListener(new ListItemClickListener() {
            @Override
            public void onListItemClickListener(String mode, int index) {
                // Only the "Delete" mode acts: it removes the row at the given position. Other
                // modes are ignored.
                if(mode.equals("Delete")){
                    devices.remove(index);
                    device_adapter.notifyDataSetChanged();
                }
            }
        });

        category_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The grid stores the title both globally and in the field, while the dialog path
                // sets only the field. The save step reads the field.
                Global.selected_roomimage = rooms.get(position).title;
                selected_roomimage = rooms.get(position).title;

                // Scrolls to the bottom of the form after a pick, then redraws the grid cells.
                scrollView.fullScroll(ScrollView.FOCUS_DOWN);

                mAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onClick(View view){
        switch (view.getId()){
            case R.id.room_image:
                imagedlg();
                break;
            case R.id.btn_assign:
                // Opens device selection. The device chosen there comes back through
                // Global.current_device and is picked up in onResume.
                Intent intent = new Intent(RoomCreateActivity.this, DeviceCategoryActivity.class);
                intent.putExtra("mode", Constants.ROOM_CREATE);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in1, R.anim.slide_out1);
                break;
            case R.id.btn_save:
                addRoom();
                break;
        }
    }

    private void addRoom(){
        // Checks run in order: empty name, then a name already used as a key in Global.roomList.
        // The name is not trimmed and the key match is case-sensitive, so "Kitchen" and "kitchen"
        // count as different rooms.
        String name = edit_name.getText().toString();
        if(name.isEmpty()) {
            Utils.showAlert(this, "Warning", "Name can't be empty.");
            return;
        }

        if(Global.roomList.containsKey(name)){
            Utils.showAlert(this, "Warning", "This Room Already Exist.");
            return;
        }

        if(selected_roomimage.isEmpty()){
            selected_roomimage = "Custom Room";
        }

        // The progress dialog stays up across the async request; every success and failure path
        // below ends in dismissProgress.
        progressDialog = ProgressDialog.show(this, "", "Create New Room Now...");
        serviceManager.addRoom(name, selected_roomimage, addRoom_listener);
    }

    ServiceListener addRoom_listener = new ServiceListener() {
        @Override
        public void OnSuccess(Object result, ENUM.SERVICE_TYPE type){
            // Reads the name again from the field at callback time instead of reusing the value
            // validated in addRoom.
            String name = edit_name.getText().toString();
            ArrayList<TargetModel> targets = new ArrayList<>();
            for(int i=0; i<devices.size(); i++){
                TargetModel model = new TargetModel();
                // Each target ties a device channel to the current gateway through
                // Global.gateway_uid.
                model.ch_id = devices.get(i).chid;
                model.dev_uid = devices.get(i).uid;
                model.if_id = Global.gateway_uid;
                targets.add(model);
            }
            // For example, two picked devices give two targets and a second request, and storage
            // waits for assignDev_listener. With no devices the room is stored here and the detail
            // screen opens.
            if(targets.size() > 0)
                serviceManager.addDevicesToRoom(targets, name, assignDev_listener);
            else {
                String[] room_title_list = getResources().getStringArray(R.array.room_title_list);
                TypedArray room_icon_array = getResources().obtainTypedArray(R.array.room_icon_list);
                TypedArray room_image_array = getResources().obtainTypedArray(R.array.room_image_list);
                ArrayList<String> room_lists = new ArrayList<>(Arrays.asList(room_title_list));
                // If the chosen title is third in room_title_list, index is 2, and the same index
                // picks the icon and image. The default id of 0 is returned when an entry holds no
                // resource.
                int index = room_lists.indexOf(selected_roomimage);

                RoomModel room = new RoomModel();
                room.title = name;
                room.icon = room_icon_array.getResourceId(index, 0);
                room.image = room_image_array.getResourceId(index, 0);

                Global.roomList.put(name, room);

                // TypedArrays must be recycled once the resource ids are read.
                room_icon_array.recycle();
                room_image_array.recycle();

                dismissProgress();
                // The result is set before finish so the calling screen sees RESULT_OK.
                // current_room is set before RoomDetailActivity starts so that screen has a room
                // to show.
                setResult(RESULT_OK);
                Global.current_room = room;
                Intent intent = new Intent(RoomCreateActivity.this, RoomDetailActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in1, R.anim.slide_out1);
                finish();
            }
        }
        @Override
        public void OnFailed(ENUM.SERVICE_TYPE type){
            dismissProgress();
            Toast.makeText(RoomCreateActivity.this, "Create Room Operation Failure.", Toast.LENGTH_LONG).show();
        }
    };

    /**
     * Runs after devices are assigned. It builds the stored room with its targets and marks each
     * known device with the room name.
     */
    ServiceListener assignDev_listener = new ServiceListener() {
        @Override
        public void OnSuccess(Object result, ENUM.SERVICE_TYPE type){
            String name = edit_name.getText().toString();

            RoomModel room = new RoomModel();
            room.title = name;

            String[] room_title_list = getResources().getStringArray(R.array.room_title_list);
            ArrayList<String> room_title_names = new ArrayList<>(Arrays.asList(room_title_list));

            TypedArray room_image_array = getResources().obtainTypedArray(R.array.room_image_list);
            TypedArray room_icon_array = getResources().obtainTypedArray(R.array.room_icon_list);

            // The same title-to-index lookup as the no-device path, done once per array.
            room.icon = room_icon_array.getResourceId(room_title_names.indexOf(selected_roomimage), 0);
            room.image = room_image_array.getResourceId(room_title_names.indexOf(selected_roomimage), 0);

            for(int i=0; i<devices.size(); i++){
                TargetModel model = new TargetModel();
                model.ch_id = devices.get(i).chid;
                model.dev_uid = devices.get(i).uid;
                model.if_id = Global.gateway_uid;
                room.add_target(model);

                // The key is "gateway.device.channel", e.g. gateway 1, device 5, channel 2 gives
                // "1.5.2". Only devices already in Global.deviceList get their desc set to the
                // room name.
                String id = String.format("%d.%d.%d", Global.gateway_uid, model.dev_uid, model.ch_id);
                if(Global.deviceList.containsKey(id))
                    Global.deviceList.get(id).desc = name;
            }

            // put replaces any entry under the same name, but addRoom has already rejected
            // duplicate names.
            Global.roomList.put(name, room);

            room_icon_array.recycle();
            room_image_array.recycle();

            dismissProgress();

            Toast.makeText(RoomCreateActivity.this, "Room Successfuly Created.", Toast.LENGTH_LONG).show();
            setResult(RESULT_OK);
            finish();
        }
        @Override
        public void OnFailed(ENUM.SERVICE_TYPE type){
            dismissProgress();
            Toast.makeText(RoomCreateActivity.this, "Create Room Operation Failure.", Toast.LENGTH_LONG).show();
        }
    };

    private void dismissProgress(){
        // progressDialog is null until addRoom first runs, and may already be closed, so both are
        // checked before dismissing.
        if(progressDialog != null) {
            if(progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }

    // ------------------- RoomImageDialog ----------------------------------
    private void imagedlg() {
        // Each tap creates a new dialog that reports back through the shared image_listener.
        imageDialog = new RoomImageDialog(this);
        imageDialog.showDialog();
        imageDialog.setListener(image_listener);
    }

    /**
     * Receives the category picked in the dialog. It updates the field and the button's color and
     * label, but not Global.selected_roomimage.
     */
    class RoomImageListener implements RoomImageDialog.RoomImageListener{
        public RoomImageListener(){
        }

        @Override
        public void onOkButtonPressed(String value) {
            selected_roomimage = value;
            room_image.setBackgroundColor(ContextCompat.getColor(RoomCreateActivity.this, R.color.navy_bright));
            room_image.setText(selected_roomimage);
        }
    }

    /**
     * Builds one RoomModel per title from three parallel resource arrays, read by the same index
     * i. The icon and image arrays must have at least as many entries as the title array.
     */
    private void updateRoomCategory(){
        String[] room_title_list = getResources().getStringArray(R.array.room_title_list);
        TypedArray room_image_array = getResources().obtainTypedArray(R.array.room_image_list);
        TypedArray room_icon_array = getResources().obtainTypedArray(R.array.room_icon_list);

        rooms = new ArrayList<>();
        for(int i=0; i<room_title_list.length; i++){
            RoomModel room =new RoomModel();
            room.title = room_title_list[i];
            room.image = room_image_array.getResourceId(i, 0);
            room.icon = room_icon_array.getResourceId(i, 0);

            rooms.add(room);
        }
        room_image_array.recycle();
        room_icon_array.recycle();

        // rooms is the list whose positions the grid click handler indexes into.
        mAdapter = new RoomAdapter(this, rooms);
        category_list.setAdapter(mAdapter);
    }
}
