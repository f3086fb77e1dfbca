/*
 * Edits one intelligent scene. A scene has a trigger device with an operator and a threshold, a
 * "then" part that is either a stored scene or a list of device targets with values, a duration,
 * and an optional pair of schedules. The object edited is Global.current_intelligent_scene itself;
 * initContent also keeps a clone as a snapshot of the state before editing. Dialog listeners write
 * their results into that shared state and call updateAll, which rebuilds every view from it;
 * onResume does the same each time the activity comes back from the device and scene pickers it
 * starts. Save compares the scene with the snapshot and sends delete, set and rename requests
 * through HttpServiceManager. It then re-keys the scene and its schedules in
 * Global.intelligentsceneList and Global.scheduleList under the new title.
 */
package com.zenlavo.xhome.activity.intelligentscene;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.zenlavo.xhome.R;
import com.zenlavo.xhome.activity.common.DeviceCategoryActivity;
import com.zenlavo.xhome.activity.scene.SceneViewActivity;
import com.zenlavo.xhome.models.DeviceModel;
import com.zenlavo.xhome.models.IntelligentSceneModel;
import com.zenlavo.xhome.models.SceneModel;
import com.zenlavo.xhome.models.ScheduleModel;
import com.zenlavo.xhome.models.Sensor;
import com.zenlavo.xhome.models.TargetModel;
import com.zenlavo.xhome.models.TriggerModel;
import com.zenlavo.xhome.services.ENUM;
import com.zenlavo.xhome.services.HttpServiceManager;
import com.zenlavo.xhome.utils.Constants;
import com.zenlavo.xhome.utils.Global;
import com.zenlavo.xhome.utils.Utils;
import com.zenlavo.xhome.widgets.DurationDialog;
import com.zenlavo.xhome.widgets.ScheduleDialog;
import com.zenlavo.xhome.widgets.SimpleDialog;
import com.zenlavo.xhome.widgets.SirenToneDialog;
import com.zenlavo.xhome.widgets.SliderDialog;
import com.zenlavo.xhome.widgets.ThermostatFanModeDialog;
import com.zenlavo.xhome.widgets.ThermostatTempDialog;
import com.zenlavo.xhome.widgets.ThresholdDialog;
import com.zenlavo.xhome.widgets.TriggerDurationDialog;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class IntelligentSceneDetailActivity extends AppCompatActivity {

    /**
     * Every request goes through this singleton with a null second argument, and nothing here
     * reads a reply.
     */
    private HttpServiceManager serviceManager = HttpServiceManager.getInstance();

    /**
     * intelligentScene is the same object as Global.current_intelligent_scene, so every edit
     * changes the global scene in place. original_intelligentScene is the clone taken in
     * initContent; Save reads its title and its triggers and targets to work out what to delete
     * and rename.
     */
    IntelligentSceneModel intelligentScene, original_intelligentScene;
    ScheduleModel schedule_mix = new ScheduleModel();
    ScheduleModel schedule_date = new ScheduleModel();
    /**
     * True when a stored schedule was found at start, or when the schedule dialog was confirmed. A
     * schedule delete clears it. It drives the schedule views and whether Save sends or deletes
     * the schedules.
     */
    Boolean usingSchedule = false;
    /**
     * First trigger of the scene, reassigned on each updateAll when a trigger exists; the spinner
     * listener writes the chosen operator into it.
     */
    TriggerModel trigger;
    /**
     * Target whose value button was tapped last; the slider, siren, fan-mode and temperature
     * listeners write the confirmed value into it.
     */
    TargetModel settingComps;
    /**
     * Device of the target row that was long-pressed, read by DeleteListener to find which target
     * to remove.
     */
    DeviceModel delete_Device;
    /**
     * Written by CheckFrequencyText on every call, but shown only when that call returns true.
     */
    String FrequencyText;
    String[] TriggerOps;
    /**
     * Set to 1 in initContent when the incoming scene has an empty title. Save then skips the
     * deletes and the rename, and uses the typed title instead of the snapshot's.
     */
    int mode = 0; //0:Edit, 1: New

    EditText edit_name;
    LinearLayout btn_schedule, btn_select_device, btn_select_then_device, btn_add_scene, trigger_layout, trigger_background, add_then_layout;
    LinearLayout then_layout, schedule_layout, trigger_duration_layout, duration_layout;
    RelativeLayout btn_save;
    ImageView trigger_icon;
    TextView trigger_name, trigger_value, text_time, text_frequency, text_trigger_duration, text_duration;
    Spinner trigger_spinner;

    ScheduleListener schedule_listener;
    ScheduleDialog scheduleDialog;
    ThresholdListener thresholdListener;
    ThresholdDialog thresholdDialog;

    DeleteListener deleteListener;
    SimpleDialog delete_dialog;
    SirenToneListener sirenToneListener;
    SirenToneDialog sirenToneDialog;
    SliderDialog sliderDialog;
    SliderListener sliderListener;
    ThermostatTempDialog thermostatTempDialog;
    TempListener tempListener;
    ThermostatFanModeDialog thermostatFanModeDialog;
    FanModeListener fanModeListener;
    DurationDialog duration_dialog;
    DurationListener durationListener;
    TriggerDurationDialog trigger_duration_dialog;
    TriggerDurationListener triggerDurationListener;

    /**
     * Filled by DeleteTriggerAndComps with targets that were removed during editing, and read
     * afterwards by setSchduleDate; it stays empty in new mode or when nothing was removed.
     */
    ArrayList<TargetModel> should_delete_targetModels = new ArrayList<TargetModel>();

    /**
     * Holds 101 labels keyed in insertion order, so the array built from keySet() has the label
     * for d degrees Celsius at index d. getTriggerValue and getCompValue index it with value / 10.
     */
    private static Map<String, Integer> items = new LinkedHashMap<>();

    static {
        // Celsius/Fahrenheit labels for 0..100 degrees
        for (int i = 0; i <= 100; i++) {
            // Integer arithmetic truncates: for i = 37, 37 * 9 = 333, 333 / 5 = 66, plus 32 gives
            // the label "37°C/98°F".
            int fahrenheit = 32 + i * 9 / 5;
            items.put(String.format("%d°C/%d°F", i, fahrenheit), i);
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before bindViews looks up views, and initContent fills edit_name,
        // so views are bound first and listeners are attached last.
        setContentView(R.layout.activity_intelligent_scene_detail);
        bindViews();
        initContent();
        initListeners();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilds every section from the current state, which covers the first display too, since
        // onResume follows onCreate.
        updateAll();
    }

    private void bindViews() {
        edit_name = findViewById(R.id.edit_name);
        btn_schedule = findViewById(R.id.btn_schedule);
        btn_select_device = findViewById(R.id.btn_select_device);
        btn_select_then_device = findViewById(R.id.btn_select_then_device);
        btn_add_scene = findViewById(R.id.btn_add_scene);
        trigger_layout = findViewById(R.id.trigger_layout);
        trigger_background = findViewById(R.id.trigger_background);
        add_then_layout = findViewById(R.id.add_then_layout);
        then_layout = findViewById(R.id.then_layout);
        schedule_layout = findViewById(R.id.schedule_layout);
        trigger_duration_layout = findViewById(R.id.trigger_duration_layout);
        duration_layout = findViewById(R.id.duration_layout);
        btn_save = findViewById(R.id.btn_save);
        trigger_icon = findViewById(R.id.trigger_icon);
        trigger_name = findViewById(R.id.trigger_name);
        trigger_value = findViewById(R.id.trigger_value);
        text_time = findViewById(R.id.text_time);
        text_frequency = findViewById(R.id.text_frequency);
        text_trigger_duration = findViewById(R.id.text_trigger_duration);
        text_duration = findViewById(R.id.text_duration);
        trigger_spinner = findViewById(R.id.trigger_spinner);
    }

    public void initContent() {
        // Takes the global scene by reference and snapshots it; the clone is what Save later
        // compares against and whose title it uses for the server-side macro.
        intelligentScene = Global.current_intelligent_scene;
        try {
            original_intelligentScene = (IntelligentSceneModel) Global.current_intelligent_scene.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }

        // An empty title marks a scene that has not been saved yet, because Save refuses empty
        // names.
        if (intelligentScene.title.isEmpty())
            mode = 1;
        edit_name.setText(intelligentScene.title);
        // Puts the cursor after the existing name.
        edit_name.setSelection(edit_name.getText().length());

        // Schedules are looked up by prefix plus scene title. Either one being found turns the
        // schedule on, and the activity works on a clone instead of the stored object.
        ScheduleModel stored_mix = Utils.findScheduleModel("!@_mix_" + intelligentScene.title);
        if (stored_mix != null) {
            try {
                schedule_mix = (ScheduleModel) stored_mix.clone();
                usingSchedule = true;
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
        }

        ScheduleModel stored_date = Utils.findScheduleModel("!@_date_" + intelligentScene.title);
        if (stored_date != null) {
            try {
                schedule_date = (ScheduleModel) stored_date.clone();
                usingSchedule = true;
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
        }
    }

    public void initListeners() {

        schedule_listener = new ScheduleListener();
        thresholdListener = new ThresholdListener();

        // This row is only visible when a trigger exists, which showTriggerDurationDialog needs
        // because it reads triggers.get(0).
        trigger_duration_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showTriggerDurationDialog();
            }
        });
        duration_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDurationDialog();
            }
        });
        // Returning false leaves the long click unconsumed; the trigger row has no click listener
        // for it to reach.
        trigger_layout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                showDeleteDialog(Constants.DELETE_TRIGGER);
                return false;
            }
        });
        // Both the add button and the schedule row open the dialog on a clone of schedule_mix, so
        // cancelling leaves the schedule untouched.
        btn_schedule.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showScheduleDialog(schedule_mix);
            }
        });
        btn_select_device.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(IntelligentSceneDetailActivity.this, DeviceCategoryActivity.class);
                // The mode extra tells the shared device picker whether the chosen device becomes
                // the trigger or a target.
                intent.putExtra("mode", Constants.INTELLIGENT_SCENE_DETAIL_TRIGGER);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in1, R.anim.slide_out1);
            }
        });
        btn_select_then_device.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(IntelligentSceneDetailActivity.this, DeviceCategoryActivity.class);
                intent.putExtra("mode", Constants.INTELLIGENT_SCENE_DETAIL_COMPS);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in1, R.anim.slide_out1);
            }
        });
        btn_add_scene.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(IntelligentSceneDetailActivity.this, SceneViewActivity.class);
                intent.putExtra("mode", Constants.INTELLIGENT_SCENE_ADD_SCENE);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in1, R.anim.slide_out1);
            }
        });
        btn_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Validation: an empty name shows an alert. A changed name must not equal any
                // existing scene title. An unchanged name skips the check, because the scene would
                // otherwise collide with its own entry in the list.
                String newTitle = edit_name.getText().toString();
                if (newTitle.isEmpty()) {
                    Utils.showAlert(IntelligentSceneDetailActivity.this, "Warning", "Name can't be empty.");
                    return;
                }
                if (!newTitle.equals(original_intelligentScene.title)) {
                    for (Map.Entry<String, IntelligentSceneModel> pair : Global.intelligentsceneList.entrySet()) {
                        IntelligentSceneModel intelligentSceneModel = pair.getValue();
                        if (intelligentSceneModel.title.equals(newTitle)) {
                            Toast.makeText(IntelligentSceneDetailActivity.this, "This name already exists!", Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }
                }
                Save();
            }
        });
        trigger_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The operator follows the spinner's selection. A new adapter in updateTriggerView
                // shows the trigger's own operator, or its first entry when the operator isn't
                // offered (a door's "!="), which leaves the operator as it is.
                if (position > 0 || ((SpinnerAdapter) parent.getAdapter()).getPosition(trigger.op) >= 0)
                    trigger.op = (String) parent.getItemAtPosition(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Opens the threshold picker; showThresholdDialog opens nothing for sensor types with one
        // or no values.
        trigger_value.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showThresholdDialog();
            }
        });
        schedule_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showScheduleDialog(schedule_mix);
            }
        });
        // Returning true consumes the long click, so releasing it does not also fire the click
        // listener that opens the schedule dialog.
        schedule_layout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                showDeleteDialog(Constants.DELETE_SCHEDULE);
                return true;
            }
        });
        // Each dialog built later is handed one of these shared listener instances.
        durationListener = new DurationListener();
        triggerDurationListener = new TriggerDurationListener();
        deleteListener = new DeleteListener();
        sliderListener = new SliderListener();
        sirenToneListener = new SirenToneListener();
        fanModeListener = new FanModeListener();
        tempListener = new TempListener();
    }

    /**
     * Rebuilds all sections from intelligentScene, schedule_mix and usingSchedule; each dialog
     * listener calls it after changing state.
     */
    public void updateAll() {
        // Only the first trigger is shown and edited; with none, the device-picker button replaces
        // the trigger row.
        if (intelligentScene.triggers.size() > 0) {
            btn_select_device.setVisibility(View.GONE);
            trigger_layout.setVisibility(View.VISIBLE);
            trigger_duration_layout.setVisibility(View.VISIBLE);
            trigger = intelligentScene.triggers.get(0);
            updateTriggerView(trigger);
        } else {
            btn_select_device.setVisibility(View.VISIBLE);
            trigger_layout.setVisibility(View.GONE);
            trigger_duration_layout.setVisibility(View.GONE);
        }
        // The "then" section is hidden only when there is neither a stored scene title nor any
        // target.
        if (intelligentScene.scene.title.equals("") && intelligentScene.scene.targetlist.size() == 0) {
            then_layout.setVisibility(View.GONE);
            btn_select_then_device.setVisibility(View.VISIBLE);
            btn_add_scene.setVisibility(View.VISIBLE);
        } else {
            then_layout.setVisibility(View.VISIBLE);
        }
        // With targets present the add-scene button goes away and the device button grows from
        // 170x140 dp to 190x150 dp.
        if (intelligentScene.scene.targetlist.size() > 0) {
            btn_add_scene.setVisibility(View.GONE);
            btn_select_then_device.getLayoutParams().width = (int) Utils.convertDpToPixel(190, this);
            btn_select_then_device.getLayoutParams().height = (int) Utils.convertDpToPixel(150, this);
        } else {
            btn_select_then_device.getLayoutParams().width = (int) Utils.convertDpToPixel(170, this);
            btn_select_then_device.getLayoutParams().height = (int) Utils.convertDpToPixel(140, this);
        }
        // A non-empty scene title means the "then" part is a stored scene, so device picking,
        // duration and add-scene are all hidden.
        if (!intelligentScene.scene.title.equals("")) {
            btn_select_then_device.setVisibility(View.GONE);
            duration_layout.setVisibility(View.GONE);
            btn_add_scene.setVisibility(View.GONE);
        } else {
            btn_select_then_device.setVisibility(View.VISIBLE);
            // The duration row needs both a target and a trigger.
            if (intelligentScene.scene.targetlist.size() > 0 && intelligentScene.triggers.size() > 0) {
                duration_layout.setVisibility(View.VISIBLE);
                int duration = intelligentScene.duration;
                String durationText = "";
                // Integer division truncates: 45 shows "45 sec", 60 shows "60 sec", 90 shows "1
                // min", 3600 shows "60 min" and 7200 shows "2 hour".
                if (duration <= 60)
                    durationText = String.valueOf(duration) + " sec";
                else if (duration <= 3600)
                    durationText = String.valueOf(duration / 60) + " min";
                else
                    durationText = String.valueOf(duration / 3600) + " hour";
                text_duration.setText(durationText);
            } else
                duration_layout.setVisibility(View.GONE);
        }
        updateCompsView(intelligentScene.scene);
        if (usingSchedule) {
            btn_schedule.setVisibility(View.GONE);
            schedule_layout.setVisibility(View.VISIBLE);
        } else {
            btn_schedule.setVisibility(View.VISIBLE);
            schedule_layout.setVisibility(View.GONE);
        }
        updateScheduleView();
    }

    public void updateTriggerView(TriggerModel trigger) {
        trigger_icon.setImageResource(trigger.device.icon);
        trigger_name.setText(trigger.device.title);
        if (trigger.device.functype == Sensor.MeterSwitch)
            trigger_background.setBackgroundResource(R.drawable.image_switch);
        else
            trigger_background.setBackgroundResource(R.drawable.image_sensor);
        // A fresh adapter holds the operators for this sensor type. getPosition returns -1 when
        // trigger.op is not among them, which is what the spinner listener checks before
        // overwriting the operator.
        TriggerOps = getTriggerOps(trigger.device.functype);
        SpinnerAdapter spinnerArrayAdapter = new SpinnerAdapter(IntelligentSceneDetailActivity.this, R.layout.spinner_item, TriggerOps);
        spinnerArrayAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        trigger_spinner.setAdapter(spinnerArrayAdapter);
        trigger_spinner.setSelection(spinnerArrayAdapter.getPosition(trigger.op));
        trigger_value.setText(getTriggerValue(trigger));
        // Reads triggers.get(0), which is the same trigger that updateAll passes in.
        text_trigger_duration.setText(String.valueOf(intelligentScene.triggers.get(0).duration) + " sec");
    }

    public void updateCompsView(SceneModel scene) {

        // Clears the rows from the last rebuild before adding new ones.
        then_layout.removeAllViewsInLayout();
        // With no scene title, each target gets its own row. A target whose device
        // Utils.findDevice cannot find is not shown, but it stays in targetlist and is still sent
        // by setMacro.
        if (scene.title.equals("")) {
            for (final TargetModel target : scene.targetlist) {
                final DeviceModel device = Utils.findDevice(target.dev_uid, target.ch_id);
                if (device == null)
                    continue;

                View item_comp = LayoutInflater.from(this).inflate(R.layout.item_comp, null);
                LinearLayout main_layout = item_comp.findViewById(R.id.main_layout);
                LinearLayout comp_background = item_comp.findViewById(R.id.comp_background);
                ImageView icon = item_comp.findViewById(R.id.icon);
                TextView name = item_comp.findViewById(R.id.name);
                final TextView btn_value = item_comp.findViewById(R.id.btn_value);
                icon.setImageResource(device.icon);
                name.setText(device.title);
                comp_background.setBackgroundResource(getBackgroundResource(device.functype));
                btn_value.setText(getCompValue(target, device));
                // The device is recorded before the dialog opens, because DeleteListener only
                // receives the delete kind.
                main_layout.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        delete_Device = device;
                        showDeleteDialog(Constants.DELETE_COMP);
                        return false;
                    }
                });
                // settingComps is set before setCompValue so the value dialog's listener knows
                // which target to update.
                btn_value.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        settingComps = target;
                        setCompValue(btn_value, target, device);
                    }
                });
                then_layout.addView(item_comp);
            }

        } else {
            // A stored scene is looked up by title; if it is not found, the section stays visible
            // but empty.
            SceneModel thisScene = Utils.findScene(scene.title);
            if (thisScene == null)
                return;
            View item_comp = LayoutInflater.from(this).inflate(R.layout.item_comp, null);
            LinearLayout main_layout = item_comp.findViewById(R.id.main_layout);
            LinearLayout comp_background = item_comp.findViewById(R.id.comp_background);
            LinearLayout detail_layout = item_comp.findViewById(R.id.detail_layout);

            ImageView icon = item_comp.findViewById(R.id.icon);
            TextView name = item_comp.findViewById(R.id.name);
            // A stored scene has no single value, so its value area is hidden.
            detail_layout.setVisibility(View.GONE);
            comp_background.setBackgroundResource(thisScene.image);
            icon.setImageResource(thisScene.icon);
            name.setText(thisScene.title);
            main_layout.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    showDeleteDialog(Constants.DELETE_COMP_SCENE);
                    return false;
                }
            });
            then_layout.addView(item_comp);
        }
    }

    public void updateScheduleView() {
        // Pads hours and minutes to two digits: 9:05 becomes "09" and "05".
        String start_hh = (schedule_mix.start_hour >= 10) ? "" : "0";
        String start_mm = (schedule_mix.start_minute >= 10) ? "" : "0";
        String end_hh = (schedule_mix.end_hour >= 10) ? "" : "0";
        String end_mm = (schedule_mix.end_minute >= 10) ? "" : "0";
        start_hh += schedule_mix.start_hour;
        start_mm += schedule_mix.start_minute;
        end_hh += schedule_mix.end_hour;
        end_mm += schedule_mix.end_minute;
        // AM/PM is chosen by minutes since midnight, with 720 being 12:00. The hour is not
        // converted, so 13:05 is shown as "13:05PM".
        String start_period = (schedule_mix.start_hour * 60 + schedule_mix.start_minute >= 720) ? "PM" : "AM";
        String end_period = (schedule_mix.end_hour * 60 + schedule_mix.end_minute >= 720) ? "PM" : "AM";
        String time = start_hh + ":" + start_mm + start_period + " - " + end_hh + ":" + end_mm + end_period;
        text_time.setText(time);
        if (schedule_mix.weekdays == 0)
            text_frequency.setText("None");
        else {
            // WeekDaysToBoolean fills a Sunday-first array, which the next line rotates to Monday
            // first so the name arrays line up.
            Boolean[] from = {false, false, false, false, false, false, false}; //SU, MO, TU, WE, TH, FR, SA
            schedule_mix.WeekDaysToBoolean(from);
            Boolean[] to = {from[1], from[2], from[3], from[4], from[5], from[6], from[0]};//MO,TU,WE, TH,FR,SA, SU
            String[] sMO = {"MO ", "TU ", "WE ", "TH ", "FR ", "SA ", "SU"};
            String[] sDD = {"Monday ", "Tuesday ", "Wednesday ", "Thursday ", "Friday ", "Saturday ", "Sunday"};
            // A run of consecutive days is shown as a range. Otherwise one day shows its full
            // name, two days show "Monday & Friday ", and three or more show short names such as
            // "MO WE FR ".
            if (CheckFrequencyText(to))
                text_frequency.setText(FrequencyText);
            else {
                String short_names = "";
                ArrayList<String> full_names = new ArrayList<String>();
                for (int i = 0; i < to.length; i++) {
                    if (to[i]) {
                        short_names += sMO[i];
                        full_names.add(sDD[i]);
                    }
                }
                if (full_names.size() == 1)
                    text_frequency.setText(full_names.get(0));
                else if (full_names.size() == 2)
                    text_frequency.setText(full_names.get(0) + "& " + full_names.get(1));
                else
                    text_frequency.setText(short_names);
            }
        }
    }

    /**
     * Returns the comparison operators offered for a sensor type; a type not listed gets an empty
     * array. Door and window sensors offer only "=".
     */
    public String[] getTriggerOps(int functype) {
        String[] TriggerOps = new String[0];
        switch (functype) {
            case Sensor.Temperature:
                TriggerOps = new String[]{">", "<"};
                break;
            case Sensor.Illumination:
            case Sensor.Humidity:
                TriggerOps = new String[]{">", "<"};
                break;
            case Sensor.DoorWindow:
                TriggerOps = new String[]{"="};
                break;
            case Sensor.PIR:
            case Sensor.GPIO:
            case Sensor.Smoke:
            case Sensor.CO:
            case Sensor.Flood:
            case Sensor.Glass:
                TriggerOps = new String[]{"="};
                break;
            case Sensor.CO2:
                TriggerOps = new String[]{">", "<"};
                break;
            case Sensor.MeterSwitch:
                TriggerOps = new String[]{">", "<", "=", ">=", "<="};
                break;
            case Sensor.Remote:
                TriggerOps = new String[]{"="};
                break;
            case Sensor.SmartButton:
                TriggerOps = new String[]{"=", ">", "<"};
                break;
            case Sensor.MeterSensor:
                TriggerOps = new String[]{">", "<", "=", ">=", "<="};
                break;
            default:
                break;
        }
        return TriggerOps;
    }

    /**
     * Builds the labels offered in the threshold picker for a sensor type; a type not listed gets
     * an empty array.
     */
    public String[] getThresholdValues(int functype) {
        String[] thresholdValues = new String[0];
        List<String> values;

        switch (functype) {
            case Sensor.Temperature:
                // All 101 temperature labels, 0 to 100 °C.
                Set<String> set = items.keySet();
                thresholdValues = set.toArray(new String[set.size()]);
                break;

            case Sensor.Illumination:
            case Sensor.Humidity:
                values = new ArrayList<String>();
                for (int i = 0; i <= 100; i++) {
                    values.add(String.valueOf(i) + " %");
                }
                thresholdValues = values.toArray(new String[values.size()]);
                break;

            case Sensor.DoorWindow:
                thresholdValues = new String[]{"Open", "Close"};
                break;

            case Sensor.PIR:
            case Sensor.GPIO:
            case Sensor.Smoke:
            case Sensor.CO:
            case Sensor.Flood:
            case Sensor.Glass:
                thresholdValues = new String[]{"Trigger"};
                break;

            case Sensor.CO2:
                values = new ArrayList<String>();
                // 37 steps from 200 ppm, 50 apart: index 36 is 200 + 36 * 50 = 2000 ppm.
                for (int i = 0; i < 37; i++) {
                    values.add(200 + i * 50 + " ppm");
                }
                thresholdValues = values.toArray(new String[values.size()]);
                break;

            case Sensor.MeterSwitch:
            case Sensor.MeterSensor:
                values = new ArrayList<String>();
                // 501 labels from "0 W" to "500 W".
                for (int i = 0; i < 501; i++) {
                    values.add(i + " W");
                }
                thresholdValues = values.toArray(new String[values.size()]);
                break;

            case Sensor.Remote:
                thresholdValues = new String[]{"Panic trigger", "Button 1", "Button 2", "Button 3", "Button 4", "Button 5", "Button 6", "Button 7", "Button 8", "Button 9"};
                break;

            case Sensor.SmartButton:
                // 102 entries: "0" to "100" at indexes 0 to 100, then "Actuator" at index 101.
                thresholdValues = new String[101 + 1];
                for (int i = 0; i < 101; i++) {
                    thresholdValues[i] = String.valueOf(i);
                }
                thresholdValues[101] = "Actuator";
                break;

            default:
                break;
        }
        return thresholdValues;
    }

    /**
     * Converts a stored threshold into the label the trigger row shows; a sensor type not listed
     * returns an empty string.
     */
    public String getTriggerValue(TriggerModel trigger) {
        String value = "";
        String[] thresholdValues;
        List<String> values;
        int functype = trigger.device.functype;
        switch (functype) {
            case Sensor.Temperature:
                Set<String> set = items.keySet();
                thresholdValues = set.toArray(new String[set.size()]);
                // The stored threshold is in tenths of a degree: 255 gives index 25, "25°C/77°F".
                value = thresholdValues[trigger.threshold / 10];
                break;
            case Sensor.Illumination:
            case Sensor.Humidity:
                value = trigger.threshold + " %";
                break;
            case Sensor.CO2:
                values = new ArrayList<String>();
                for (int i = 0; i < 37; i++) {
                    values.add(200 + i * 50 + " ppm");
                }
                thresholdValues = values.toArray(new String[values.size()]);
                // Java division truncates toward zero: a threshold of 150 gives -1 and falls back
                // to "200 ppm", 199 gives 0, and 1000 gives index 16, "1000 ppm".
                if ((trigger.threshold - 200) / 50 < 0) {
                    value = thresholdValues[0];
                } else {
                    value = thresholdValues[(trigger.threshold - 200) / 50];
                }
                break;

            case Sensor.MeterSwitch:
            case Sensor.MeterSensor:
                values = new ArrayList<String>();
                for (int i = 0; i < 501; i++) {
                    values.add(i + " W");
                }
                thresholdValues = values.toArray(new String[values.size()]);
                // Also read in tenths: a threshold of 1230 gives index 123, "123 W".
                value = thresholdValues[trigger.threshold / 10];
                break;

            case Sensor.PIR:
            case Sensor.GPIO:
            case Sensor.Smoke:
            case Sensor.CO:
            case Sensor.Flood:
            case Sensor.Glass:
                value = "Trigger";
                break;

            case Sensor.DoorWindow:
                thresholdValues = new String[]{"Open", "Close"};
                // The door label comes from the operator and ignores the threshold: "!=" shows
                // "Open" and anything else shows "Close".
                value = thresholdValues[trigger.op.equals("!=") ? 0:1];
                break;

            case Sensor.Remote:
                thresholdValues = new String[]{"Panic trigger", "Button 1", "Button 2", "Button 3", "Button 4", "Button 5", "Button 6", "Button 7", "Button 8", "Button 9"};
                // The threshold is the index itself: 0 is "Panic trigger" and 3 is "Button 3".
                value = thresholdValues[trigger.threshold];
                break;

            case Sensor.SmartButton:
                thresholdValues = new String[101 + 1];
                for (int i = 0; i < 101; i++) {
                    thresholdValues[i] = String.valueOf(i);
                }
                thresholdValues[101] = "Actuator";
                // A threshold of -1 means "Actuator"; other values index the numeric labels
                // directly.
                value = (trigger.threshold == -1) ? "Actuator" : thresholdValues[trigger.threshold];
                break;

            default:
                break;
        }
        return value;
    }

    /**
     * Turns a target's stored value into the label on its value button. Types not listed are shown
     * as on/off, where 255 means ON and anything else OFF.
     */
    public String getCompValue(TargetModel target, DeviceModel device) {
        String value = "";
        int functype = device.functype;
        switch (functype) {
            case Sensor.Dimmer:
            case Sensor.Curtain:
            case Sensor.ColorDimmer:
                value = target.value + " %";
                break;

            case Sensor.Siren:
                // The siren value indexes these labels directly: 0 is "Mute" and 1 to 6 are tones.
                value = new String[]{"Mute", "1", "2", "3", "4", "5", "6"}[target.value];
                break;

            case Sensor.DoorLock:
                value = (target.value == 255) ? "Lock" : "Unlock";
                break;

            case Sensor.ThermostatFan:
                // Fan values 0 to 4 and mode values 0 to 3 index these label arrays.
                value = new String[]{"OFF", "Auto/Auto Low", "Low", "Auto High", "High"}[target.value];
                break;

            case Sensor.ThermostatMode:
                value = new String[]{"OFF", "Heat", "Cool", "Auto"}[target.value];
                break;

            case Sensor.ThermostatTemperature:
                Set<String> set = items.keySet();
                String[] thresholdValues = set.toArray(new String[set.size()]);
                // Same tenths scale as the temperature trigger: 220 gives "22°C/71°F".
                value = thresholdValues[target.value / 10];
                break;

            default:
                value = (target.value == 255) ? "ON" : "OFF";
                break;
        }
        return value;
    }

    /**
     * Lets the user change a target's value. Types with many values open a dialog whose listener
     * writes into settingComps and calls updateAll. Lock and on/off types toggle in place between
     * 0 and 255 and update only this button's text.
     */
    public void setCompValue(TextView view, TargetModel target, DeviceModel device) {
        int functype = device.functype;
        switch (functype) {
            case Sensor.Dimmer:
            case Sensor.Curtain:
            case Sensor.ColorDimmer:
                // The third argument is true only for curtains.
                sliderDialog = new SliderDialog(this, target.value, functype == Sensor.Curtain);
                sliderDialog.showDialog();
                sliderDialog.setListener(sliderListener);
                break;

            case Sensor.Siren:
                sirenToneDialog = new SirenToneDialog(this, target.value);
                sirenToneDialog.showDialog();
                sirenToneDialog.setListener(sirenToneListener);
                break;

            case Sensor.DoorLock:
                // Toggles between 255 (Lock) and 0 (Unlock); a value other than 255 becomes 255.
                target.value = (target.value == 255) ? 0 : 255;
                view.setText((target.value == 255) ? "Lock" : "Unlock");
                break;

            case Sensor.ThermostatFan:
                // The same dialog handles fan and mode; the boolean is true for fan and false for
                // mode.
                thermostatFanModeDialog = new ThermostatFanModeDialog(this, target.value, true);
                thermostatFanModeDialog.showDialog();
                thermostatFanModeDialog.setListener(fanModeListener);
                break;

            case Sensor.ThermostatMode:
                thermostatFanModeDialog = new ThermostatFanModeDialog(this, target.value, false);
                thermostatFanModeDialog.showDialog();
                thermostatFanModeDialog.setListener(fanModeListener);
                break;

            case Sensor.ThermostatTemperature:
                thermostatTempDialog = new ThermostatTempDialog(this, target.value, 1);
                thermostatTempDialog.showDialog();
                thermostatTempDialog.setListener(tempListener);
                break;

            default:
                // For example, 0 becomes 255 and the button shows "ON".
                target.value = (target.value == 255) ? 0 : 255;
                view.setText((target.value == 255) ? "ON" : "OFF");
                break;
        }
    }

    /**
     * Expects a Monday-first array. It returns true when the set days form one unbroken run of two
     * or more days, and leaves the range text, such as "Monday - Friday", in FrequencyText.
     */
    public Boolean CheckFrequencyText(Boolean[] days) {
        Boolean result = false;
        int first = 0;
        int last = 0;
        for (int index = 0; index < days.length; index++) {
            Boolean day = days[index];
            // Marks where the run starts.
            if (!result && day) {
                result = true;
                first = index;
            }
            // The first unset day after the run marks its end; a run of one day fails here. last
            // == 0 doubles as "not yet found", which works because a run that ends on Monday must
            // also start there and is rejected as a single day.
            if (result && !day && last == 0) {
                last = index - 1;
                if (last == first) {
                    result = false;
                    break;
                }
            }
            // A set day after the run has ended means a second run, so the days are not one range.
            if (last != 0 && day == true) {
                result = false;
                break;
            }

        }
        // No end was found, so the run lasts through Sunday: all seven days give "Monday -
        // Sunday".
        if (last == 0) last = 6;
        String[] sDD = {"Monday ", "Tuesday ", "Wednesday ", "Thursday ", "Friday ", "Saturday ", "Sunday"};
        FrequencyText = sDD[first] + "- " + sDD[last];
        return result;
    }

    /**
     * Order matters. DeleteTriggerAndComps runs first because it fills should_delete_targetModels,
     * which setSchduleDate reads. The macro and schedules are sent under the old title in edit
     * mode, and Rename then moves the macro to the new title.
     */
    public void Save() {
        Log.e("dean","save");
        intelligentScene.title = edit_name.getText().toString();
        DeleteTriggerAndComps();

        setMacro();
        setScheduleMix();
        setSchduleDate();
        Rename();

        // The scene is removed under its old key in edit mode and stored again under its current
        // title, so a rename leaves no entry under the old key.
        if (mode == 0)
            Global.intelligentsceneList.remove(original_intelligentScene.title);
        Global.intelligentsceneList.put(intelligentScene.title, intelligentScene);

        if (mode == 0) {
            // Both schedule entries are dropped under the old title, whether or not a schedule is
            // still in use.
            Global.scheduleList.remove("!@_mix_" + original_intelligentScene.title);
            Global.scheduleList.remove("!@_date_" + original_intelligentScene.title);
        }
        // Both schedules are re-added under the new title, which they now carry, pointing at the
        // saved scene. When the schedule was removed, only the removal above applies.
        if (usingSchedule) {
            schedule_mix.title = "!@_mix_" + intelligentScene.title;
            schedule_date.title = "!@_date_" + intelligentScene.title;
            schedule_mix.intelligentScene = schedule_date.intelligentScene = intelligentScene;
            Global.scheduleList.put(schedule_mix.title, schedule_mix);
            Global.scheduleList.put(schedule_date.title, schedule_date);
        }
        finish();
    }

    /**
     * Sends one macro with the current triggers, the "then" part and the duration. Triggers
     * without a device are left out. "triggers" and "comps" are omitted when empty, while the
     * scene title is always sent, empty for a device list. An exception during building is printed
     * and nothing is sent.
     */
    private void setMacro() {
        try {

            JSONObject json_send = new JSONObject();
            JSONArray macros = new JSONArray();

            JSONObject json_macro = new JSONObject();
            JSONArray json_triggers = new JSONArray();
            for (TriggerModel trigger : intelligentScene.triggers) {
                JSONObject json_trigger = new JSONObject();
                JSONObject json_target = new JSONObject();
                if (trigger.device != null) {
                    // The trigger's "if" field is the gateway uid, while comps below use each
                    // target's own if_id.
                    json_target.put("ch", trigger.device.chid);
                    json_target.put("dev", trigger.device.uid);
                    json_target.put("if", Global.gateway_uid);
                    json_trigger.put("target", json_target);
                    json_trigger.put("dataunit", trigger.dataunit);
                    json_trigger.put("duration", trigger.duration);
                    json_trigger.put("field", trigger.field);
                    json_trigger.put("op", trigger.op);
                    json_trigger.put("threshold", trigger.threshold);
                    json_triggers.put(json_trigger);
                }
            }
            if (json_triggers.length() > 0)
                json_macro.put("triggers", json_triggers);

            JSONObject json_scene = new JSONObject();
            JSONArray json_comps = new JSONArray();
            for (TargetModel targetModel : intelligentScene.scene.targetlist) {
                JSONObject json_comp = new JSONObject();
                JSONObject json_target = new JSONObject();
                json_target.put("if", targetModel.if_id);
                json_target.put("dev", targetModel.dev_uid);
                json_target.put("ch", targetModel.ch_id);
                json_comp.put("target", json_target);
                json_comp.put("value", targetModel.value);
                json_comps.put(json_comp);
            }

            if (json_comps.length() > 0)
                json_scene.put("comps", json_comps);
            json_scene.put("title", intelligentScene.scene.title);

            // With a schedule in use, the macro is sent with enabled 0 and the local model is set
            // to 0 to match; without one, no "enabled" key is sent.
            if (usingSchedule) {
                json_macro.put("enabled", 0);
                intelligentScene.enabled = 0;
            }
            json_macro.put("scene", json_scene);
            // Edit mode uses the old title, because the macro is only renamed after this request
            // by Rename.
            if (mode == 0)
                json_macro.put("title", original_intelligentScene.title);
            else
                json_macro.put("title", edit_name.getText().toString());
            json_macro.put("duration", intelligentScene.duration);
            macros.put(json_macro);
            json_send.put("macros", macros);

            serviceManager.JsonSetAll(json_send.toString(), null, ENUM.SERVICE_TYPE.SMARTHOME_SETMACRO);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setScheduleMix() {
        try {
            if (!usingSchedule && mode == 0) {
                JSONObject title_send = new JSONObject();
                title_send.put("title", "!@_mix_" + original_intelligentScene.title);
                JSONArray schedules = new JSONArray();
                schedules.put(title_send);

                JSONObject json_send = new JSONObject();
                json_send.put("schedules", schedules);
                serviceManager.JsonDel(json_send.toString(), null, ENUM.SERVICE_TYPE.SMARTHOME_JSONDEL);

                return;
            }
            if (!usingSchedule)
                return;
            if (mode == 0)
                schedule_mix.title = "!@_mix_" + original_intelligentScene.title;
            else
                schedule_mix.title = "!@_mix_" + intelligentScene.title;
            JSONObject json_send = new JSONObject();
            JSONArray schedules = new JSONArray();
            JSONObject sub_schedule = new JSONObject();
            sub_schedule.put("start_hour", schedule_mix.start_hour);
            sub_schedule.put("start_minute", schedule_mix.start_minute);
            sub_schedule.put("end_hour", schedule_mix.end_hour);
            sub_schedule.put("end_minute", schedule_mix.end_minute);
            // repeat_type is always sent as 2.
            sub_schedule.put("repeat_type", 2);
            sub_schedule.put("weekdays", schedule_mix.weekdays);
            sub_schedule.put("macro", mode == 0 ? original_intelligentScene.title : intelligentScene.title);
            sub_schedule.put("title", schedule_mix.title);
            // Together with setSchduleDate, exactly one of the pair is sent with enabled 0. It is
            // this one when the scene has no trigger, and the date schedule when it has one; the
            // other carries no "enabled" key.
            if (intelligentScene.triggers.size() == 0) {
                sub_schedule.put("enabled", 0);
                schedule_mix.enabled = 0;
            }
            schedules.put(sub_schedule);
            json_send.put("schedules", schedules);
            serviceManager.JsonSetAll(json_send.toString(), null, ENUM.SERVICE_TYPE.SMARTHOME_SETSCHEDULE_MIX);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setSchduleDate() {
        try {

            if (!usingSchedule && mode == 0) {
                JSONObject title_send = new JSONObject();
                title_send.put("title", "!@_date_" + original_intelligentScene.title);
                JSONArray schedules = new JSONArray();
                schedules.put(title_send);
                JSONObject json_send = new JSONObject();
                json_send.put("schedules", schedules);
                serviceManager.JsonDel(json_send.toString(), null, ENUM.SERVICE_TYPE.SMARTHOME_JSONDEL);
                return;
            }
            if (!usingSchedule)
                return;

            // Targets removed during editing are first deleted from the copy embedded in the
            // old-titled date schedule, before the updated schedule is sent.
            if (should_delete_targetModels.size() > 0) {
                JSONArray json_comps = new JSONArray();
                for (int i = 0; i < should_delete_targetModels.size(); i++) {
                    TargetModel targetModel = should_delete_targetModels.get(i);
                    JSONObject json_comp = new JSONObject();
                    JSONObject json_target = new JSONObject();
                    json_target.put("dev", targetModel.dev_uid);
                    json_target.put("ch", targetModel.ch_id);
                    json_target.put("if", Global.gateway_uid);
                    json_comp.put("target", json_target);
                    json_comps.put(json_comp);
                }
                JSONObject json_scene = new JSONObject();
                JSONObject json_macro = new JSONObject();
                JSONObject json_schedule = new JSONObject();
                JSONArray schedules = new JSONArray();

                json_scene.put("comps", json_comps);
                json_macro.put("scene", json_scene);
                json_macro.put("title", original_intelligentScene.title);
                json_schedule.put("macro", json_macro);
                json_schedule.put("title", "!@_date_" + original_intelligentScene.title);

                schedules.put(json_schedule);
                JSONObject json_send = new JSONObject();
                json_send.put("schedules", schedules);
                serviceManager.JsonDel(json_send.toString(), null, ENUM.SERVICE_TYPE.SMARTHOME_JSONDEL);
            }

            // As with the mix schedule, edit mode keeps the old title here; Save gives the local
            // copy the new title afterwards.
            if (mode == 0)
                schedule_date.title = "!@_date_" + original_intelligentScene.title;
            else
                schedule_date.title = "!@_date_" + intelligentScene.title;
            JSONObject json_schedule = new JSONObject();
            json_schedule.put("start_hour", schedule_date.start_hour);
            json_schedule.put("start_minute", schedule_date.start_minute);
            json_schedule.put("end_hour", schedule_date.end_hour);
            json_schedule.put("end_minute", schedule_date.end_minute);
            json_schedule.put("repeat_type", 2);
            json_schedule.put("weekdays", schedule_date.weekdays);

            // Disabled when the scene has a trigger; see the matching check in setScheduleMix.
            if (intelligentScene.triggers.size() > 0) {
                json_schedule.put("enabled", 0);
                schedule_date.enabled = 0;
            }

            JSONObject json_macro = new JSONObject();
            JSONObject json_scene = new JSONObject();
            JSONArray json_comps = new JSONArray();
            // Same comp layout as in setMacro, so the embedded scene matches the macro's.
            for (TargetModel targetModel : intelligentScene.scene.targetlist) {
                JSONObject json_comp = new JSONObject();
                JSONObject json_target = new JSONObject();
                json_target.put("if", targetModel.if_id);
                json_target.put("dev", targetModel.dev_uid);
                json_target.put("ch", targetModel.ch_id);
                json_comp.put("target", json_target);
                json_comp.put("value", targetModel.value);
                json_comps.put(json_comp);
            }

            if (json_comps.length() > 0)
                json_scene.put("comps", json_comps);
            json_scene.put("title", intelligentScene.scene.title);

            json_macro.put("scene", json_scene);
            if (mode == 0)
                json_macro.put("title", original_intelligentScene.title);
            else
                json_macro.put("title", edit_name.getText().toString());
            json_schedule.put("macro", json_macro);
            json_schedule.put("title", schedule_date.title);
            JSONArray schedules = new JSONArray();
            schedules.put(json_schedule);

            JSONObject json_send = new JSONObject();
            json_send.put("schedules", schedules);

            serviceManager.JsonSetAll(json_send.toString(), null, ENUM.SERVICE_TYPE.SMARTHOME_SETSCHEDULE_DATE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Edit mode only. Finds triggers and targets that exist in the snapshot but not in the current
     * scene, and sends one delete for them under the original macro title. Triggers and targets
     * match by device. Nothing is sent when both lists are empty.
     */
    private void DeleteTriggerAndComps() {
        if (mode == 1)
            return;
        try {

            JSONObject json_send = new JSONObject();
            JSONObject json_macro = new JSONObject();
            JSONArray json_triggers = new JSONArray();


            ArrayList<TriggerModel> should_delete_triggers = new ArrayList<TriggerModel>();
            ArrayList<TriggerModel> triggers_A = original_intelligentScene.triggers;
            ArrayList<TriggerModel> triggers_B = intelligentScene.triggers;
            // Each original trigger is queued for deletion, then taken off the queue as soon as
            // any current trigger uses the same device. Original A and B with current B leaves
            // only A to delete.
            for (TriggerModel trigger_a : triggers_A) {
                should_delete_triggers.add(trigger_a);
                for (TriggerModel trigger_b : triggers_B) {
                    if (trigger_a.device.isTheSameDevice(trigger_b.device)) {
                        should_delete_triggers.remove(trigger_a);
                        break;
                    }
                }
            }
            if (should_delete_triggers.size() > 0) {

                for (int i = 0; i < should_delete_triggers.size(); i++) {
                    TriggerModel trigger = should_delete_triggers.get(i);
                    JSONObject json_trigger = new JSONObject();
                    JSONObject json_target = new JSONObject();
                    // Triggers without a device are skipped here, so they cannot reach the
                    // request.
                    if (trigger.device != null) {
                        json_target.put("ch", trigger.device.chid);
                        json_target.put("dev", trigger.device.uid);
                        json_target.put("if", Global.gateway_uid);
                        json_trigger.put("target", json_target);
                        json_triggers.put(json_trigger);
                    }
                }
                if (json_triggers.length() > 0)
                    json_macro.put("triggers", json_triggers);
            }

            // This local list hides the field of the same name. It is copied into the field only
            // when it is non-empty, which is where setSchduleDate reads it.
            ArrayList<TargetModel> should_delete_targetModels = new ArrayList<TargetModel>();
            ArrayList<TargetModel> targetsA = original_intelligentScene.scene.targetlist;
            ArrayList<TargetModel> targetsB = intelligentScene.scene.targetlist;
            for (TargetModel targetA : targetsA) {
                should_delete_targetModels.add(targetA);
                for (TargetModel targetB : targetsB) {
                    // A target stays when a current target has the same if_id, dev_uid and ch_id.
                    if (targetA.if_id == targetB.if_id && targetA.dev_uid == targetB.dev_uid && targetA.ch_id == targetB.ch_id) {
                        should_delete_targetModels.remove(targetA);
                        break;
                    }
                }
            }

            if (should_delete_targetModels.size() > 0) {
                this.should_delete_targetModels = should_delete_targetModels;
                JSONArray json_comps = new JSONArray();
                for (int i = 0; i < should_delete_targetModels.size(); i++) {
                    TargetModel targetModel = should_delete_targetModels.get(i);
                    JSONObject json_comp = new JSONObject();
                    JSONObject json_target = new JSONObject();
                    json_target.put("dev", targetModel.dev_uid);
                    json_target.put("ch", targetModel.ch_id);
                    // Deleted comps are addressed through the gateway uid, not the target's stored
                    // if_id.
                    json_target.put("if", Global.gateway_uid);
                    json_comp.put("target", json_target);
                    json_comps.put(json_comp);
                }
                JSONObject json_scene = new JSONObject();
                if (json_comps.length() > 0) {
                    json_scene.put("comps", json_comps);
                    json_macro.put("scene", json_scene);
                }
            }
            if (should_delete_triggers.size() == 0 && should_delete_targetModels.size() == 0)
                return;
            // Uses the old title because the rename is sent later by Rename.
            json_macro.put("title", original_intelligentScene.title);
            JSONArray macros = new JSONArray();
            macros.put(json_macro);
            json_send.put("macros", macros);
            serviceManager.JsonDel(json_send.toString(), null, ENUM.SERVICE_TYPE.SMARTHOME_JSONDEL);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Only in edit mode with a changed title, and only after the other requests have been sent. It
     * blocks the calling thread, here the UI thread from the save click, for 100 ms, then sends
     * the array ["macros", old title, new title].
     */
    private void Rename() {
        String edited_title = edit_name.getText().toString();
        if (mode == 0 && !original_intelligentScene.title.equals(edited_title)) {
            try {
                Thread.sleep(100);
            } catch (Exception e) {
                e.printStackTrace();
            }
            JSONArray rename = new JSONArray();
            rename.put("macros");
            rename.put(original_intelligentScene.title);
            rename.put(edited_title);
            serviceManager.JsonRename(rename.toString(), null, ENUM.SERVICE_TYPE.SMARTHOME_RENAME);
        }
    }

    /**
     * Copies the confirmed times and weekdays into both schedules so they stay in step. The
     * dialog's own model, a clone, is never stored.
     */
    class ScheduleListener implements ScheduleDialog.ScheduleListener {
        @Override
        public void onOkButtonPressed(ScheduleModel schedule) {
            schedule_mix.start_minute = schedule.start_minute;
            schedule_mix.start_hour = schedule.start_hour;
            schedule_mix.end_minute = schedule.end_minute;
            schedule_mix.end_hour = schedule.end_hour;
            schedule_mix.weekdays = schedule.weekdays;

            schedule_date.start_minute = schedule.start_minute;
            schedule_date.start_hour = schedule.start_hour;
            schedule_date.end_minute = schedule.end_minute;
            schedule_date.end_hour = schedule.end_hour;
            schedule_date.weekdays = schedule.weekdays;
            usingSchedule = true;
            updateAll();
        }
    }

    class ThresholdListener implements ThresholdDialog.ThresholdListener {
        @Override
        public void onOkButtonPressed(TriggerModel trigger) {
            // The confirmed clone replaces the whole trigger list, leaving exactly one trigger.
            intelligentScene.triggers = new ArrayList<>();
            intelligentScene.triggers.add(trigger);
            updateAll();
        }
    }

    class TriggerDurationListener implements TriggerDurationDialog.TriggerDurationListener {
        @Override
        public void onOkButtonPressed(int duration) {
            // Only reachable while a trigger exists, since its row is hidden otherwise.
            intelligentScene.triggers.get(0).duration = duration;
            updateAll();
        }
    }

    class SirenToneListener implements SirenToneDialog.SirenToneListener {
        @Override
        public void onOkButtonPressed(int value) {
            // Siren, temperature, slider and fan-mode results all go into settingComps, the target
            // whose button opened the dialog.
            settingComps.value = value;
            updateAll();
        }
    }

    class TempListener implements ThermostatTempDialog.TempListener {
        @Override
        public void onOkButtonPressed(int temp) {
            settingComps.value = temp;
            updateAll();
        }
    }

    class SliderListener implements SliderDialog.SliderListener {
        @Override
        public void onOkButtonPressed(int value) {
            settingComps.value = value;
            updateAll();
        }
    }

    /**
     * Handles the delete kind that showDeleteDialog passed to SimpleDialog.
     */
    class DeleteListener implements SimpleDialog.Simplelistener {

        @Override
        public void onOkButtonPressed(int nMode) {
            switch (nMode) {
                case Constants.DELETE_COMP_SCENE:
                    // A fresh SceneModel clears both the stored-scene title and the targets.
                    intelligentScene.scene = new SceneModel();
                    updateAll();
                    break;
                case Constants.DELETE_COMP:
                    // Removes the first target on delete_Device, then breaks at once, so the
                    // for-each loop never continues over the list it just changed.
                    for (TargetModel targetModel : intelligentScene.scene.targetlist) {
                        if (targetModel.isTheSameDevice(delete_Device)) {
                            intelligentScene.scene.targetlist.remove(targetModel);
                            break;
                        }
                    }
                    updateAll();
                    break;
                case Constants.DELETE_TRIGGER:
                    intelligentScene.triggers.clear();
                    updateAll();
                    break;

                case Constants.DELETE_SCHEDULE:
                    // Resets both schedules; with usingSchedule false, Save deletes them on the
                    // server in edit mode.
                    schedule_mix = new ScheduleModel();
                    schedule_date = new ScheduleModel();
                    usingSchedule = false;
                    updateAll();
                    break;

                default:
                    break;
            }
        }
    }

    class FanModeListener implements ThermostatFanModeDialog.FanModeListener {
        @Override
        public void onOkButtonPressed(boolean fanSpeed, int value) {
            // Fan and mode share this listener; the fanSpeed flag is not read and the value goes
            // to settingComps either way.
            settingComps.value = value;
            updateAll();
        }
    }

    class DurationListener implements DurationDialog.DurationListener {
        @Override
        public void onOkButtonPressed(int duration) {
            intelligentScene.duration = duration;
            updateAll();
        }
    }

    private void showScheduleDialog(ScheduleModel schedule) {
        try {
            // The dialog edits a clone; only ScheduleListener copies its fields back on OK.
            ScheduleModel scheduleCopy = (ScheduleModel) schedule.clone();
            scheduleDialog = new ScheduleDialog(this, scheduleCopy);
            scheduleDialog.showDialog();
            scheduleDialog.setListener(schedule_listener);
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
    }

    private void showDurationDialog() {
        duration_dialog = new DurationDialog(this, intelligentScene.duration);
        duration_dialog.showDialog();
        duration_dialog.setListener(durationListener);
    }

    private void showTriggerDurationDialog() {
        trigger_duration_dialog = new TriggerDurationDialog(this, intelligentScene.triggers.get(0).duration);
        trigger_duration_dialog.showDialog();
        trigger_duration_dialog.setListener(triggerDurationListener);
    }

    /**
     * This parameter hides the mode field. It is the delete kind, and it comes back to
     * DeleteListener as nMode.
     */
    private void showDeleteDialog(int mode) {
        delete_dialog = new SimpleDialog(this, mode, "");
        delete_dialog.showDialog();
        delete_dialog.setListener(deleteListener);
    }

    private void showThresholdDialog() {
        try {
            // A clone is edited so that cancelling leaves the trigger untouched; on OK,
            // ThresholdListener puts the clone in place.
            TriggerModel triggerCopy = (TriggerModel) intelligentScene.triggers.get(0).clone();
            String[] thresholdValues = getThresholdValues(triggerCopy.device.functype);
            // With one label or none (PIR-type sensors offer only "Trigger", and types not listed
            // offer nothing), there is nothing to choose, so no dialog opens.
            if (thresholdValues.length <= 1)
                return;
            thresholdDialog = new ThresholdDialog(this, triggerCopy, thresholdValues);
            thresholdDialog.showDialog();
            thresholdDialog.setListener(thresholdListener);
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Picks a row background by device type; types not listed return 0.
     */
    public int getBackgroundResource(int functype) {
        switch (functype) {
            case Sensor.Dimmer:
            case Sensor.ColorDimmer:
                return R.drawable.image_light;
            case Sensor.Temperature:
            case Sensor.Illumination:
            case Sensor.DoorWindow:
            case Sensor.PIR:
            case Sensor.Humidity:
            case Sensor.GPIO:
            case Sensor.Smoke:
            case Sensor.CO:
            case Sensor.CO2:
            case Sensor.Flood:
            case Sensor.Glass:
            case Sensor.Siren:
            case Sensor.Remote:
            case Sensor.SmartButton:
            case Sensor.MeterSensor:
                return R.drawable.image_sensor;
            case Sensor.MeterSwitch:
            case Sensor.Switch:
                return R.drawable.image_switch;
            case Sensor.Curtain:
                return R.drawable.image_curtain;
            case Sensor.DoorLock:
                return R.drawable.image_locks;
            case Sensor.ThermostatFan:
            case Sensor.ThermostatMode:
            case Sensor.ThermostatTemperature:
                return R.drawable.image_thermostat;
        }
        return 0;
    }

    /**
     * Uses the given layout for both the closed spinner and each drop-down row, reusing
     * convertView when there is one and setting the label on android.R.id.text1. Its items field
     * hides the activity's static map of the same name.
     */
    public class SpinnerAdapter extends ArrayAdapter<String> {
        String[] items = new String[]{};
        int textViewResourceId;

        public SpinnerAdapter(final Context context, final int textViewResourceId, final String[] objects) {
            super(context, textViewResourceId, objects);
            // Keeps the array so both view methods can index it by position.
            items = objects;
            this.textViewResourceId = textViewResourceId;
        }


        @Override
        public View getDropDownView(final int position, View convertView, final ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                final LayoutInflater layoutInflater = LayoutInflater.from(IntelligentSceneDetailActivity.this);
                view = layoutInflater.inflate(textViewResourceId, parent, false);
            }

            final TextView textView = view.findViewById(android.R.id.text1);

            textView.setText(items[position]);
            return view;
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                final LayoutInflater layoutInflater = LayoutInflater.from(IntelligentSceneDetailActivity.this);
                view = layoutInflater.inflate(textViewResourceId, parent, false);
            }

            final TextView textView = view.findViewById(android.R.id.text1);

            textView.setText(items[position]);
            return view;
        }
    }

}
