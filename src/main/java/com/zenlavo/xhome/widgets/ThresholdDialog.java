/*
 * Lets the user pick a trigger threshold from a list of labels, mapping between the trigger's
 * stored value and a picker index according to the device's functype. initContent turns the stored
 * threshold, or the operator for DoorWindow, into an index. When OK is pressed, calculateValue
 * does the reverse and writes into the same TriggerModel that was passed in, which is then handed
 * to the listener. Cancel leaves the trigger untouched. The values array supplies the picker's
 * entries, so every computed index has to fall within its length.
 */
package com.zenlavo.xhome.widgets;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.NumberPicker;

import com.zenlavo.xhome.R;
import com.zenlavo.xhome.models.Sensor;
import com.zenlavo.xhome.models.TriggerModel;

public class ThresholdDialog extends Dialog {

    /**
     * THRESHOLD DIALOG
     */

    public interface ThresholdListener {
        void onOkButtonPressed(TriggerModel trigger);
    }

    ThresholdListener _listener;
    Context mContext;
    /**
     * Held by reference: calculateValue changes this object in place, so the caller's trigger sees
     * the new threshold or operator.
     */
    TriggerModel trigger;
    String[] values;

    NumberPicker picker;

    public ThresholdDialog(Context context, TriggerModel trigger, String[] values) {
        super(context);
        this.mContext = context;
        this.trigger = trigger;
        this.values = values;
    }

    public void setListener(ThresholdListener _l) {
        _listener = _l;
    }

    public void showDialog() {
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setCancelable(true);

        setContentView(R.layout.dialog_threhold);

        picker = findViewById(R.id.picker);
        // Keeps the picker's text field from taking focus, so values are chosen by scrolling
        // rather than typed.
        picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        Button cancel_btn = findViewById(R.id.cancel_btn);

        cancel_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        Button ok_btn = findViewById(R.id.ok_btn);
        ok_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // calculateValue must run before the listener call, so the trigger carries the
                // picked value.
                calculateValue();
                _listener.onOkButtonPressed(trigger);
                dismiss();
            }
        });

        initContent();

        show();
    }

    public void initContent() {
        int nValue;
        // The range is set to match the labels array before the labels are applied, so index i
        // shows values[i].
        picker.setMinValue(0);
        picker.setMaxValue(values.length - 1);
        picker.setDisplayedValues(values);

        switch (trigger.device.functype) {
            case Sensor.MeterSwitch:
            case Sensor.MeterSensor:
            case Sensor.Temperature:
                // These thresholds are stored in tenths: 250 gives index 25. Integer division
                // drops any remainder, so 255 also gives 25.
                nValue = trigger.threshold / 10;
                picker.setValue(nValue);
                break;
            case Sensor.CO2:
                // Labels step by 50 from 200, so a threshold of 1200 gives (1200 - 200) / 50 = 20.
                nValue = (trigger.threshold - 200) / 50;
                picker.setValue(nValue);
                break;
            case Sensor.DoorWindow:
                // The operator picks the index, as in calculateValue: "!=" is 0, any other is 1.
                nValue = trigger.op.equals("!=") ? 0 : 1;
                picker.setValue(nValue);
                break;
            case Sensor.SmartButton:
                // -1 stands for the last entry (101), as in calculateValue.
                nValue = trigger.threshold == -1 ? 101 : trigger.threshold;
                picker.setValue(nValue);
                break;
            default:
                // Humidity, Illumination, Remote and any other type use the threshold directly as
                // the index.
                nValue = trigger.threshold;
                picker.setValue(nValue);
                break;
        }
    }

    public void calculateValue() {
        // This is the inverse of initContent for each type. A functype with no case below leaves
        // the trigger unchanged.
        switch (trigger.device.functype) {
            case Sensor.MeterSwitch:
            case Sensor.MeterSensor:
            case Sensor.Temperature:
                trigger.threshold = picker.getValue() * 10;
                break;
            case Sensor.CO2:
                // Index 20 gives 200 + 20 * 50 = 1200, which undoes initContent's mapping.
                trigger.threshold = 200 + picker.getValue() * 50;
                break;
            case Sensor.Humidity:
                trigger.threshold = picker.getValue();
                break;
            case Sensor.DoorWindow:
                trigger.op = picker.getValue() == 0 ? "!=" : "=";
                break;
            case Sensor.Illumination:
            case Sensor.Remote:
                trigger.threshold = picker.getValue();
                break;
            case Sensor.SmartButton:
                // the last picker entry (101) stands for -1
                trigger.threshold = picker.getValue() == 101 ? -1 : picker.getValue();
                break;
        }
    }
}
