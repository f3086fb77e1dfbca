/*
 * Shows a slider dialog for choosing a thermostat set point in whole degrees, with a
 * Celsius/Fahrenheit switch. The value passed in is in tenths of a degree of the sensor's unit.
 * The dialog works in whole degrees and converts the working value whenever the unit is switched.
 * On OK it converts back to the starting unit and hands the result to the listener in tenths
 * again. showDialog builds the views, initContent re-ranges the slider for the selected unit, and
 * the seek bar listener keeps currentValue in step with the slider.
 */
package com.zenlavo.xhome.widgets;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import app.minimize.com.seek_bar_compat.SeekBarCompat;

import com.zenlavo.xhome.R;
import com.zenlavo.xhome.models.Sensor;
import com.zenlavo.xhome.utils.Utils;

public class ThermostatTempDialog extends Dialog {

    /**
     * TEMPERATURE DIALOG
     */

    public interface TempListener {
        void onOkButtonPressed(int val);
    }

    TempListener _listener;
    Context mContext;

    int currentValue;
    int min;
    int max;

    SeekBarCompat seekBar;
    TextView min_value;
    TextView value;
    TextView max_value;
    RadioGroup radio_unit;

    /**
     * Unlike sensorUnit, this is never reassigned after construction, so the OK handler can
     * convert the result back into the caller's unit.
     */
    int originalUnit;   // 1: celsius, 2: fahrenheit
    int sensorUnit;     // selected unit; 1: celsius, 2: fahrenheit

    public ThermostatTempDialog(Context context, int val, int sensorUnit) {
        super(context);
        mContext = context;
        // Integer division drops the tenths, so 225 becomes 22.
        currentValue = val / 10;
        this.sensorUnit = sensorUnit;
        this.originalUnit = sensorUnit;
    }

    public void setListener(TempListener _l) {
        _listener = _l;
    }


    public void showDialog() {
        // requestWindowFeature must come before setContentView, because Android rejects window
        // features once content has been set.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setCancelable(true);

        setContentView(R.layout.dialog_thermostat_temp);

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
                int val;
                // Example: the dialog opens in Celsius and is switched to Fahrenheit, with
                // currentValue 72. It falls to the Fahrenheit-to-Celsius branch, and the (int)
                // cast drops any fraction before scaling by 10.
                if (originalUnit == sensorUnit)
                    val = currentValue;
                else {
                    if (originalUnit == Sensor.Fahrenheit && sensorUnit == Sensor.Celsius)
                        val = (int) Utils.convertCelciusToFahrenheit(currentValue);
                    else
                        val = (int) Utils.convertFahrenheitToCelcius(currentValue);
                }
                // setListener must have been called before OK is pressed, because the listener is
                // called here without a null check.
                _listener.onOkButtonPressed(val * 10);
                dismiss();
            }
        });

        value = findViewById(R.id.value);
        min_value = findViewById(R.id.min_value);
        max_value = findViewById(R.id.max_value);

        seekBar = findViewById(R.id.seekBar);

        radio_unit = findViewById(R.id.radio_unit);
        // The radio button is checked before initListener attaches the change listener, so this
        // first selection does not trigger a unit conversion.
        radio_unit.check(sensorUnit == Sensor.Celsius ? R.id.radio_celsius : R.id.radio_fahren);

        // initContent runs before initListener, so on first show the slider positioning does not
        // reach onProgressChanged, and the label set in initContent stands.
        initContent();
        initListener();

        show();
    }

    private void initContent() {
        // The range is 15 to 30 in Celsius and 59 to 86 in Fahrenheit. The seek bar stores only
        // the offset from min, from 0 to max - min.
        min = sensorUnit == Sensor.Celsius ? 15 : 59;
        max = sensorUnit == Sensor.Celsius ? 30 : 86;
        String unit = sensorUnit == Sensor.Celsius ? getContext().getResources().getString(R.string.celsius) : getContext().getResources().getString(R.string.fahrenheit);

        min_value.setText(String.valueOf(min) + unit);
        max_value.setText(String.valueOf(max) + unit);
        value.setText(String.format("Current Value is : %d", currentValue) + unit);

        // Max is set before progress so the new progress is not held to the previous unit's range.
        // setMax reports the old progress to the listener, which overwrites currentValue, so the
        // new progress is taken first.
        int progress = currentValue - min;
        seekBar.setMax(max - min);
        seekBar.setProgress(progress);
    }

    private void initListener() {
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                String unit = sensorUnit == Sensor.Celsius ? getContext().getResources().getString(R.string.celsius) : getContext().getResources().getString(R.string.fahrenheit);

                // This uses the min of the currently selected unit, so initContent must update min
                // before it moves the slider. Example: progress 7 in Celsius gives 15 + 7 = 22.
                int val = progress + min;
                value.setText(String.format("Current Value is : %d", val) + unit);
                currentValue = val;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        radio_unit.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                int oldSensorUnit = sensorUnit;
                sensorUnit = checkedId == R.id.radio_celsius ? Sensor.Celsius : Sensor.Fahrenheit;
                // Returns when the same unit is reported again, so the value is not converted
                // twice.
                if (sensorUnit == oldSensorUnit) return;

                // Converts the working value into the newly selected unit; initContent then
                // redraws the labels and the slider range for that unit.
                if (sensorUnit == Sensor.Fahrenheit && oldSensorUnit == Sensor.Celsius)
                    currentValue = (int) Utils.convertCelciusToFahrenheit(currentValue);
                else
                    currentValue = (int) Utils.convertFahrenheitToCelcius(currentValue);

                initContent();
            }
        });
    }
}
