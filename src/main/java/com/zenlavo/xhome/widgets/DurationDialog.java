/*
 * showDialog builds the two pickers, starts them from the seconds passed to the constructor, and
 * reports through the listener given to setListener. Cancel, or cancelling the dialog, reports
 * nothing.
 */
package com.zenlavo.xhome.widgets;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.NumberPicker;

import com.zenlavo.xhome.R;

/**
 * Lets the user pick an intelligent scene's duration as an amount from 0 to 60 and a unit of
 * seconds, minutes or hours. OK reports the duration in seconds.
 */
public class DurationDialog extends Dialog {

    public interface DurationListener {
        void onOkButtonPressed(int seconds);
    }

    /**
     * UNITS and UNIT_SECONDS are parallel: the unit picker's value indexes both, so they must keep
     * the same length and order.
     */
    static final String[] UNITS = {"sec", "min", "hour"};
    static final int[] UNIT_SECONDS = {1, 60, 3600};
    static final int MAX_AMOUNT = 60;

    Context mContext;
    DurationListener _listener;
    NumberPicker picker, picker_unit;
    int seconds;

    public DurationDialog(Context context, int seconds) {
        super(context);
        mContext = context;
        this.seconds = seconds;
    }

    public void setListener(DurationListener listener) {
        _listener = listener;
    }

    public void showDialog() {
        // Has to come before setContentView, as the platform requires for window features.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCancelable(true);
        setContentView(R.layout.dialog_duration);

        picker = findViewById(R.id.picker);
        // Blocks focus on the picker's editable text, so values are chosen by scrolling and no
        // keyboard opens.
        picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        picker.setMinValue(0);
        picker.setMaxValue(MAX_AMOUNT);

        picker_unit = findViewById(R.id.picker_unit);
        picker_unit.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        picker_unit.setMinValue(0);
        picker_unit.setMaxValue(UNITS.length - 1);
        picker_unit.setDisplayedValues(UNITS);

        // The unit follows the caller's display: up to 60 in seconds, up to 3600 in minutes,
        // above that in hours.
        int unit = seconds <= 60 ? 0 : (seconds <= 3600 ? 1 : 2);
        picker_unit.setValue(unit);
        // Example: 90 seconds picks minutes and shows 1, so OK without changes reports 60; 300000
        // clamps to 60 hours; a negative value shows 0 seconds.
        picker.setValue(Math.max(0, Math.min(MAX_AMOUNT, seconds / UNIT_SECONDS[unit])));

        findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reports the amount times the unit's seconds, from 0 up to 60 times 3600, which
                // is 216000.
                _listener.onOkButtonPressed(picker.getValue() * UNIT_SECONDS[picker_unit.getValue()]);
                dismiss();
            }
        });

        show();
    }
}
