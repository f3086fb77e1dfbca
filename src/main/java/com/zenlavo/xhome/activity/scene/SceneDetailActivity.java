/*
 * Shows the scene in Global.current_scene and lets the user change, remove, add and activate the
 * devices (targets) it holds. The target list is rebuilt from Global.sceneList in onResume, so
 * changes made on DeviceCategoryActivity appear on return. A tap looks up the device in
 * Global.deviceList by a "gateway.device.channel" key and picks a control from its functype: a
 * direct on/off toggle, or a slider, siren tone, fan mode or temperature dialog. Changing a value
 * is done in two server calls: remove the device from the scene, then add it back with the new
 * value. Only after the add succeeds is the local target updated. The index selected_device and
 * the pending device_value are shared fields, read by these callbacks and dialog listeners after
 * the tap that set them.
 */
package com.zenlavo.xhome.activity.scene;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenlavo.xhome.R;
import com.zenlavo.xhome.activity.common.DeviceCategoryActivity;
import com.zenlavo.xhome.adapters.TargetAdapter;
import com.zenlavo.xhome.models.DeviceModel;
import com.zenlavo.xhome.models.Sensor;
import com.zenlavo.xhome.models.TargetModel;
import com.zenlavo.xhome.services.ENUM;
import com.zenlavo.xhome.services.HttpServiceManager;
import com.zenlavo.xhome.services.ServiceListener;
import com.zenlavo.xhome.utils.Constants;
import com.zenlavo.xhome.utils.Global;
import com.zenlavo.xhome.widgets.ExpandableHeightListView;
import com.zenlavo.xhome.widgets.SimpleDialog;
import com.zenlavo.xhome.widgets.SirenToneDialog;
import com.zenlavo.xhome.widgets.SliderDialog;
import com.zenlavo.xhome.widgets.ThermostatFanModeDialog;
import com.zenlavo.xhome.widgets.ThermostatTempDialog;

import java.util.ArrayList;

public class SceneDetailActivity extends AppCompatActivity {

    ImageView image_scene, icon_scene, btn_activate;
    TextView title_scene;
    RelativeLayout btn_add;
    ExpandableHeightListView device_list;
    TargetAdapter device_adapter;
    /**
     * The same list object is handed to TargetAdapter, so clearing or refilling it and calling
     * notifyDataSetChanged updates the list view.
     */
    ArrayList<TargetModel> devices = new ArrayList<>();
    HttpServiceManager serviceManager;
    ProgressDialog progressDialog;
    /**
     * selected_device is the position in devices of the last tapped or long-pressed row;
     * device_value holds the new value between the dialog's OK and add_listener.
     */
    int selected_device, device_value;

    SimpleDialog delete_dialog;
    DeleteDeviceListener delete_listener;

    SliderDialog slider_dialog;
    SliderListener slider_listener;

    ThermostatFanModeDialog fanmode_dialog;
    FanModeListener fanmode_listener;

    ThermostatTempDialog temp_dialog;
    TempListener temp_listener;

    SirenToneDialog sirenToneDialog;
    SirenToneListener sirenToneListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scene_detail);

        // bindViews must run first because initContent and initListeners use the views, and
        // initContent creates device_adapter before onResume calls updateDevices.
        bindViews();
        initContent();
        initListeners();

    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads targets every time the screen returns, for example after a device is added
        // through DeviceCategoryActivity.
        updateDevices();
    }

    private void bindViews() {
        image_scene = findViewById(R.id.image_scene);
        icon_scene = findViewById(R.id.icon_scene);
        title_scene = findViewById(R.id.title_scene);
        device_list = findViewById(R.id.device_list);
        btn_add = findViewById(R.id.btn_add);
        btn_activate = findViewById(R.id.btn_activate);
    }

    private void initContent() {
        // Requires Global.current_scene to be set before this screen starts, as
        // SceneCreateActivity does.
        title_scene.setText(Global.current_scene.title);
        image_scene.setImageResource(Global.current_scene.image);
        icon_scene.setImageResource(Global.current_scene.icon);

        device_adapter = new TargetAdapter(this, devices);
        device_list.setAdapter(device_adapter);
        device_list.setExpanded(true);
    }

    private void initListeners() {
        serviceManager = HttpServiceManager.getInstance();
        delete_listener = new DeleteDeviceListener();
        slider_listener = new SliderListener();
        sirenToneListener = new SirenToneListener();
        fanmode_listener = new FanModeListener();
        temp_listener = new TempListener();
        device_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                selected_device = i;
                TargetModel model = devices.get(i);
                // Builds the device key from gateway, device and channel; for example, gateway 5,
                // device 12 and channel 1 give "5.12.1".
                String key = String.format("%d.%d.%d", Global.gateway_uid, model.dev_uid, model.ch_id);
                if(Global.deviceList.containsKey(key)) {
                    DeviceModel deviceModel = Global.deviceList.get(key);
                    // Functypes 11 to 21 and 27 to 29 are toggled directly. A functype that
                    // matches no branch, or a device not in Global.deviceList, makes the tap do
                    // nothing.
                    if((deviceModel.functype >= 11 && deviceModel.functype <= 21) || (deviceModel.functype >= 27 && deviceModel.functype <= 29)) {
                        onoffSwitch(true);
                    } else if ((deviceModel.functype == Sensor.Dimmer) || (deviceModel.functype == 30) || (deviceModel.functype == Sensor.Curtain)) {
                        // A device of these types with ctrltype 23 is toggled like a switch;
                        // otherwise it gets a slider.
                        if (deviceModel.ctrltype == 23) {
                            onoffSwitch(true);
                        } else {
                            // The flag passed to the slider dialog is true only for a curtain.
                            showSliderDialog(deviceModel.functype == Sensor.Curtain);
                        }
                    } else if ((deviceModel.functype == Sensor.MeterSwitch) || (deviceModel.functype == Sensor.Switch) || (deviceModel.functype == Sensor.DoorLock)) {
                        onoffSwitch(true);
                    } else if(deviceModel.functype == Sensor.Siren) {
                        showSirenToneDialog();
                    } else if(deviceModel.functype == Sensor.ThermostatFan) {
                        showFanModeDialog(true);
                    } else if(deviceModel.functype == Sensor.ThermostatMode) {
                        showFanModeDialog(false);
                    } else if(deviceModel.functype == Sensor.ThermostatTemperature) {
                        showTempDialog();
                    } else if(deviceModel.functype == Sensor.ColorDimmer) {
                        showSliderDialog(false);
                    }
                }
            }
        });

        device_list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                vibrator.vibrate(500);

                selected_device = i;
                showDeleteDialog();
                // Returning true consumes the long press, so the item-click handler is not also
                // run for the same gesture.
                return true;
            }
        });

        btn_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(SceneDetailActivity.this, DeviceCategoryActivity.class);
                // The "mode" extra tells DeviceCategoryActivity it was opened from a scene's
                // detail screen.
                intent.putExtra("mode", Constants.SCENE_DETAIL);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in1, R.anim.slide_out1);
            }
        });

        btn_activate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                progressDialog = ProgressDialog.show(SceneDetailActivity.this, "", "Activiating Scene...");
                // The scene is activated by its title; perform_service reports the result.
                serviceManager.performScene(Global.current_scene.title, perform_service);
            }
        });
    }

    private void updateDevices() {
        // Clearing first keeps entries from piling up across repeated onResume calls.
        if(devices.size() > 0) {
            devices.clear();
        }
        // If Global.deviceList is empty or no scene is current, the list is left empty.
        if((Global.deviceList.size() > 0) && (Global.current_scene != null)) {
            String key = Global.current_scene.title;
            // Needs an entry in Global.sceneList under the current scene's title.
            devices.addAll(Global.sceneList.get(key).targetlist);
            device_adapter.notifyDataSetChanged();
        }
    }

    private void showDeleteDialog() {
        delete_dialog = new SimpleDialog(this, Constants.DELETE_DEVICE_SCENE, Global.current_scene.title);
        delete_dialog.showDialog();
        delete_dialog.setListener(delete_listener);
    }

    class DeleteDeviceListener implements SimpleDialog.Simplelistener {
        @Override
        public void onOkButtonPressed(int mode) {
            // Uses selected_device as it stands when OK is pressed, which is the row last
            // long-pressed.
            TargetModel model = devices.get(selected_device);
            progressDialog = ProgressDialog.show(SceneDetailActivity.this, "", "Removing Device from Scene...");
            serviceManager.removeDeviceFromScene(model.ch_id, model.dev_uid, Global.gateway_uid, Global.current_scene.title, delete_service);
        }
    }

    private void onoffSwitch(boolean flag) {
        // Every call passes true, so value is 0xFF. A target whose value is 0 is set to 255, and
        // any other value is set to 0.
        int value = (flag ? 0xFF : 0x01);
        TargetModel model = devices.get(selected_device);
        device_value = (model.value == 0 ? value : 0);

        progressDialog = ProgressDialog.show(this, "", "Change Device Setting...");
        // The new value is applied by removing the device from the scene here and re-adding it in
        // remove_listener.
        serviceManager.removeDeviceFromScene(model.ch_id, model.dev_uid, Global.gateway_uid, Global.current_scene.title, remove_listener);
    }

    private void showSliderDialog(boolean flag) {
        TargetModel model = devices.get(selected_device);
        // The dialog starts from the target's current scene value.
        slider_dialog = new SliderDialog(this, model.value, flag);
        slider_dialog.showDialog();
        slider_dialog.setListener(slider_listener);
    }

    private void showSirenToneDialog() {
        TargetModel model = devices.get(selected_device);
        sirenToneDialog = new SirenToneDialog(this, model.value);
        sirenToneDialog.showDialog();
        sirenToneDialog.setListener(sirenToneListener);
    }

    private void showFanModeDialog(boolean flag) {
        TargetModel model = devices.get(selected_device);
        fanmode_dialog = new ThermostatFanModeDialog(this, model.value, flag);
        fanmode_dialog.showDialog();
        fanmode_dialog.setListener(fanmode_listener);
    }

    private void showTempDialog() {
        TargetModel model = devices.get(selected_device);
        String key = String.format("%d.%d.%d", Global.gateway_uid, model.dev_uid, model.ch_id);
        if(Global.deviceList.containsKey(key)) {
            // Passes the device's sensorunit so the dialog can show the temperature in that unit;
            // nothing opens if the device is not in Global.deviceList.
            temp_dialog = new ThermostatTempDialog(this, devices.get(selected_device).value, Global.deviceList.get(key).sensorunit);
            temp_dialog.showDialog();
            temp_dialog.setListener(temp_listener);
        }
    }

    class SliderListener implements SliderDialog.SliderListener {
        @Override
        public void onOkButtonPressed(int value) {
            TargetModel model = devices.get(selected_device);
            // Each dialog listener follows the same steps: store the chosen value, show progress,
            // then start the remove-then-add sequence.
            device_value = value;
            progressDialog = ProgressDialog.show(SceneDetailActivity.this, "", "Change Device Setting...");
            serviceManager.removeDeviceFromScene(model.ch_id, model.dev_uid, Global.gateway_uid, Global.current_scene.title, remove_listener);
        }
    }

    class TempListener implements ThermostatTempDialog.TempListener {
        @Override
        public void onOkButtonPressed(int value) {
            TargetModel model = devices.get(selected_device);
            device_value = value;
            progressDialog = ProgressDialog.show(SceneDetailActivity.this, "", "Change Device Setting...");
            serviceManager.removeDeviceFromScene(model.ch_id, model.dev_uid, Global.gateway_uid, Global.current_scene.title, remove_listener);
        }
    }

    class FanModeListener implements ThermostatFanModeDialog.FanModeListener {
        @Override
        public void onOkButtonPressed(boolean flag, int value) {
            TargetModel model = devices.get(selected_device);
            device_value = value;
            progressDialog = ProgressDialog.show(SceneDetailActivity.this, "", "Change Device Setting...");
            serviceManager.removeDeviceFromScene(model.ch_id, model.dev_uid, Global.gateway_uid, Global.current_scene.title, remove_listener);
        }
    }

    class SirenToneListener implements SirenToneDialog.SirenToneListener {
        @Override
        public void onOkButtonPressed(int value) {
            TargetModel model = devices.get(selected_device);
            device_value = value;
            progressDialog = ProgressDialog.show(SceneDetailActivity.this, "", "Change Device Setting...");
            serviceManager.removeDeviceFromScene(model.ch_id, model.dev_uid, Global.gateway_uid, Global.current_scene.title, remove_listener);
        }
    }

    /**
     * The first step of a value change; on success it starts the add, and the progress dialog
     * stays up until add_listener finishes.
     */
    ServiceListener remove_listener = new ServiceListener() {
        @Override
        public void OnSuccess(Object result, ENUM.SERVICE_TYPE service_type) {
            TargetModel model = devices.get(selected_device);
            // Re-adds the same device, gateway and channel to the scene with the value chosen in
            // the dialog or toggle.
            serviceManager.addDeviceToScene(model.ch_id, model.dev_uid, Global.gateway_uid, Global.current_scene.title, device_value, add_listener);
        }

        @Override
        public void OnFailed(ENUM.SERVICE_TYPE type) {
            dismissProgress();
            Toast.makeText(SceneDetailActivity.this, "Remove Failed", Toast.LENGTH_LONG).show();
        }
    };

    ServiceListener add_listener = new ServiceListener() {
        @Override
        public void OnSuccess(Object result, ENUM.SERVICE_TYPE service_type) {
            TargetModel model = devices.get(selected_device);
            // The target is removed and added again after its value is changed, so the scene's
            // list holds the updated model.
            Global.current_scene.remove_target(model);
            model.value = device_value;
            Global.current_scene.add_target(model);

            // Rebuilds devices from Global.sceneList so the list shows the new value.
            updateDevices();
            dismissProgress();
        }

        @Override
        public void OnFailed(ENUM.SERVICE_TYPE type) {
            dismissProgress();
            Toast.makeText(SceneDetailActivity.this, "Add Failure", Toast.LENGTH_LONG).show();
        }
    };

    private void dismissProgress() {
        // Posts the dismissal to the UI thread, so any service callback can call it whatever
        // thread it runs on.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        });
    }


    ServiceListener delete_service = new ServiceListener() {
        @Override
        public void OnSuccess(Object result, ENUM.SERVICE_TYPE service_type) {
            // Removes by index (the int overload), returning the removed target for the cleanup
            // steps below.
            TargetModel model = devices.remove(selected_device);
            device_adapter.notifyDataSetChanged();

            // Drops the target from the stored scene and removes the scene from the device, but
            // only where each entry exists.
            if(Global.sceneList.containsKey(Global.current_scene.title)) {
                Global.sceneList.get(Global.current_scene.title).remove_target(model);
            }

            String key = String.format("%d.%d.%d", Global.gateway_uid, model.dev_uid, model.ch_id);
            if(Global.deviceList.containsKey(key)) {
                Global.deviceList.get(key).leaveScene(Global.current_scene.title);
            }

            dismissProgress();
        }

        @Override
        public void OnFailed(ENUM.SERVICE_TYPE type) {
            dismissProgress();
            Toast.makeText(SceneDetailActivity.this, "Remove Device Failure.", Toast.LENGTH_LONG).show();
        }
    };

    ServiceListener perform_service = new ServiceListener() {
        @Override
        public void OnSuccess(Object result, ENUM.SERVICE_TYPE service_type) {
            // The toast is posted to the UI thread in the same way as the dismissal.
            dismissProgress();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(SceneDetailActivity.this, Global.current_scene.title + " Scene is Activate Now.", Toast.LENGTH_LONG).show();
                }
            });
        }

        @Override
        public void OnFailed(ENUM.SERVICE_TYPE type) {
            dismissProgress();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(SceneDetailActivity.this, "Perform Scene Failure.", Toast.LENGTH_LONG).show();
                }
            });
        }
    };
}
