/*
 * Final wizard step that places Global.current_device in a room and gives it a name. The spinner
 * lists the keys of Global.roomList and keeps selectedRoom in step with the chosen row. Finish
 * checks the room and the name, shows a progress dialog and sends addDeviceToRoom. On success that
 * listener records the device in the room locally and then sends addTargetname, whose success
 * renames the device in Global.deviceList and opens RoomViewActivity. The create-room button opens
 * WizardStep1Activity, and onResume rebuilds the spinner so a new room appears on return.
 */
package com.zenlavo.xhome.activity.wizard;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.zenlavo.xhome.R;
import com.zenlavo.xhome.activity.BaseDrawerActivity;
import com.zenlavo.xhome.activity.mainview.RoomViewActivity;
import com.zenlavo.xhome.models.TargetModel;
import com.zenlavo.xhome.services.ENUM;
import com.zenlavo.xhome.services.HttpServiceManager;
import com.zenlavo.xhome.services.ServiceListener;
import com.zenlavo.xhome.utils.Global;
import com.zenlavo.xhome.utils.Utils;

import java.util.Set;

public class WizardStep3Activity extends BaseDrawerActivity {

    /**
     * Prompt shown over the spinner; initContent hides it, and touching a drop-down row hides it
     * again.
     */
    TextView hint;
    EditText edit_name;
    Spinner spinner;
    Button btn_finish;
    Button btn_create_room;

    /**
     * Key into Global.roomList for the chosen room; the empty string means no room, which
     * assignDevice rejects.
     */
    String selectedRoom = "";
    /**
     * Shown by assignDevice and kept open across both chained requests; only dismissProgress
     * closes it.
     */
    ProgressDialog progressDialog;
    HttpServiceManager serviceManager;

    /**
     * Copied from edit_name when Finish is pressed, so the later addTargetname call still has the
     * name after the field is cleared on the first success.
     */
    String selected_deviceName = "";

    /**
     * Used both as the "mode" extra for WizardStep1Activity and as the request code when starting
     * it.
     */
    final int ROOM_CREATE = 101;

    @Override
    public void onResume() {
        super.onResume();

        // Refresh the room list, e.g. after a room was created
        if (spinner != null){
            Set<String> keySet = Global.roomList.keySet();
            String[] roomlist = keySet.toArray(new String[keySet.size()]);
            final SpinnerAdapter adapter = new SpinnerAdapter(this, R.layout.spinner_item, roomlist);
            adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
            spinner.setAdapter(adapter);
            // The new adapter shows its first room, so that room becomes the selection again; with
            // no rooms nothing is selected.
            selectedRoom = roomlist.length > 0 ? roomlist[0] : "";
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        getLayoutInflater().inflate(R.layout.activity_wizard_step3, contentLayout);

        bindViews();
        initContent();
        initListeners();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Draws both the closed spinner and its drop-down rows with the room name in 11sp text. The
     * layout given to the constructor must contain a TextView with the id android.R.id.text1, or
     * setText fails.
     */
    public class SpinnerAdapter extends ArrayAdapter<String> {

        int ViewResourceId;
        /**
         * Same array passed to the base class; both overrides index it directly by position.
         */
        String[] items;

        public SpinnerAdapter(Context context, int viewResourceId, String[] items) {

            super(context, viewResourceId, items);

            this.items = items;
            ViewResourceId = viewResourceId;
        }

        @Override
        public View getDropDownView(final int position, View convertView, ViewGroup parent) {

            if (convertView == null) {
                LayoutInflater vi = LayoutInflater.from(WizardStep3Activity.this);
                convertView = vi.inflate(ViewResourceId, parent, false);
            }

            TextView textView = convertView.findViewById(android.R.id.text1);
            textView.setText(items[position]);
            textView.setTextSize(11F);

            // Touching a drop-down entry hides the hint; the room follows the spinner's selection
            convertView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    hint.setVisibility(View.GONE);

                    // Returning false leaves the touch unconsumed, so the spinner still handles
                    // it and selects the room.
                    return false;
                }
            });
            return convertView;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            if (convertView == null) {
                LayoutInflater vi = LayoutInflater.from(WizardStep3Activity.this);
                convertView = vi.inflate(ViewResourceId, parent,false);
            }

            TextView textView = convertView.findViewById(android.R.id.text1);
            textView.setText(items[position]);
            textView.setTextSize(11F);

            return convertView;
        }
    }

    public void bindViews() {

        hint = findViewById(R.id.hint);
        edit_name = findViewById(R.id.edit_name);

        spinner = findViewById(R.id.spinner);

        btn_finish = findViewById(R.id.btn_finish);
        btn_create_room = findViewById(R.id.btn_create_room);
    }

    public void initContent() {

        // The spinner lists rooms in the iteration order of Global.roomList's key set.
        Set<String> keySet = Global.roomList.keySet();
        String[] roomlist = keySet.toArray(new String[keySet.size()]);
        final SpinnerAdapter adapter = new SpinnerAdapter(this, R.layout.spinner_item, roomlist);
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        spinner.setAdapter(adapter);

        // The first room becomes the default, matching the spinner's initial position 0, so
        // assignDevice can proceed without any touch. With no rooms nothing is selected, and
        // assignDevice asks for a room.
        selectedRoom = roomlist.length > 0 ? roomlist[0] : "";

        hint.setVisibility(View.GONE);
    }

    public void initListeners() {

        serviceManager = HttpServiceManager.getInstance();

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Reads the name back from the adapter, so selectedRoom matches the row the
                // spinner shows.
                selectedRoom = (String) parent.getItemAtPosition(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        btn_finish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                assignDevice();
            }
        });

        btn_create_room.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Opens the room wizard in create mode; onActivityResult ignores the result, and
                // the new room shows up through onResume.
                Intent intent = new Intent(WizardStep3Activity.this, WizardStep1Activity.class);
                intent.putExtra("mode", ROOM_CREATE);
                startActivityForResult(intent, ROOM_CREATE);

                overridePendingTransition(R.anim.slide_in1, R.anim.slide_out1);
            }
        });
    }

    /**
     * The room is checked before the name, so with neither set only the room warning appears. The
     * request carries the current device's channel id and uid, the gateway uid and the room key;
     * the dialog stays up until a listener closes it.
     */
    private void assignDevice(){

        if (selectedRoom.isEmpty()){
            Utils.showAlert(this, "Warning", "Room is not selected.");
            return;
        }

        selected_deviceName = edit_name.getText().toString();

        if (selected_deviceName.isEmpty()){
            Utils.showAlert(this, "Warning", "You should Fill Device Name.");
            return;
        }

        int chid = Global.current_device.chid;
        int deviceUid = Global.current_device.uid;

        progressDialog = ProgressDialog.show(WizardStep3Activity.this, "", "Saving...");
        serviceManager.addDeviceToRoom(chid, deviceUid, Global.gateway_uid, selectedRoom, assignDev_listener);
    }

    /**
     * Does nothing when no dialog was ever shown or it is already closed.
     */
    private void dismissProgress(){

        if (progressDialog != null && progressDialog.isShowing()){
            progressDialog.dismiss();
        }
    }

    /**
     * Handles the addDeviceToRoom reply. UI work goes through runOnUiThread, while the Global
     * model updates run on the thread that calls the listener.
     */
    ServiceListener assignDev_listener = new ServiceListener() {

        public void OnSuccess(Object responseData, ENUM.SERVICE_TYPE serviceType) {

            // The target carries the device's channel, its uid, the gateway uid as if_id and the
            // device's basic value, and is added to the selected room's entry in Global.roomList.
            TargetModel targetModel = new TargetModel();
            targetModel.ch_id = Global.current_device.chid;
            targetModel.dev_uid = Global.current_device.uid;
            targetModel.if_id = Global.gateway_uid;
            targetModel.value = Global.current_device.basicvalue;

            Global.roomList.get(selectedRoom).add_target(targetModel);

            // desc now records the room the device belongs to.
            Global.current_device.desc = selectedRoom;

            WizardStep3Activity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    edit_name.setText("");

                    Toast.makeText(WizardStep3Activity.this, "Device Successfuly Assigned.", Toast.LENGTH_LONG).show();
                }
            });

            // Then store the entered name for the device target
            String targetKey = String.format("%d.%d.%d", Global.gateway_uid,
                    Global.current_device.uid,
                    Global.current_device.chid);

            serviceManager.addTargetname(targetKey, selected_deviceName, addtarget_listener);
        }

        // Nothing is stored locally on this path; the dialog closes and Finish can be pressed
        // again.
        public void OnFailed(ENUM.SERVICE_TYPE serviceType) {

            WizardStep3Activity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    Toast.makeText(WizardStep3Activity.this, "Assign Device Operation Failure.", Toast.LENGTH_LONG).show();

                    dismissProgress();
                }
            });
        }
    };

    /**
     * Handles the addTargetname reply, which comes only after the room assignment has succeeded.
     */
    ServiceListener addtarget_listener = new ServiceListener() {

        public void OnSuccess(Object responseData, ENUM.SERVICE_TYPE serviceType) {

            WizardStep3Activity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // Same key as the one sent with addTargetname. A device missing from
                    // Global.deviceList is not renamed locally, but navigation still goes ahead.
                    String key = String.format("%d.%d.%d", Global.gateway_uid,
                            Global.current_device.uid,
                            Global.current_device.chid);

                    if (Global.deviceList.containsKey(key)){
                        Global.deviceList.get(key).title = selected_deviceName;
                    }

                    dismissProgress();

                    Intent intent = new Intent(WizardStep3Activity.this, RoomViewActivity.class);
                    startActivity(intent);
                    // Removing this step means Back from RoomViewActivity does not return to the
                    // wizard; the transition set afterwards replaces the default animation.
                    finish();

                    overridePendingTransition(R.anim.fade_in , R.anim.fade_out);
                }
            });
        }

        // The room assignment from the first success stays in Global.roomList and
        // current_device.desc. Only the name is not saved, and no message is shown.
        public void OnFailed(ENUM.SERVICE_TYPE serviceType) {

            WizardStep3Activity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    dismissProgress();
                }
            });
        }
    };
}
