/*
 * A dialog for setting a dimmer level with a seek bar and a colour with a colour-wheel picker. The
 * level sits in currentValue and the colour in r, g and b; both start from the constructor's
 * arguments and change as the user moves the controls. The OK button passes them to the listener.
 * Call showDialog, not show, because only showDialog builds the content, and call setListener
 * before the user can press OK.
 */
package com.zenlavo.xhome.widgets;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import app.minimize.com.seek_bar_compat.SeekBarCompat;

import com.zenlavo.xhome.R;
import com.zenlavo.xhome.models.DeviceModel;

public class ColorDimmerDialog extends Dialog implements ColorPickerDialog.OnColorChangedListener {

    SeekBarCompat seekBar;
    TextView title;
    TextView value;
    Context mContext;
    /**
     * Dimmer level from 0 to 99. It is seeded by the constructor, updated by the seek bar and sent
     * when OK is pressed.
     */
    int currentValue;
    ColorDimmerListener _listener;
    RelativeLayout picker_layout;
    DeviceModel model;
    TextView status;
    /**
     * Colour channels, each 0 to 255. They start from the model and are replaced whenever the
     * picker reports a new colour.
     */
    int r;
    int g;
    int b;

    public ColorDimmerDialog(Context context, int value, DeviceModel model) {
        super(context);
        this.mContext = context;
        this.currentValue = value;
        this.model = model;
        this.r = model.R;
        this.g = model.G;
        this.b = model.B;
    }

    /**
     * The picker created in showDialog calls this. It splits the packed colour int into channels;
     * for example, 0xFF336699 gives r=51, g=102 and b=153, and alpha is dropped.
     */
    @Override
    public void colorChanged(int color) {
        try {
            r = Color.red(color);
            g = Color.green(color);
            b = Color.blue(color);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setListener(ColorDimmerListener _listener) {
        this._listener = _listener;
    }

    public void showDialog() {
        // Android requires window features to be requested before setContentView, so these two
        // calls must stay in this order.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCancelable(true);
        setContentView(R.layout.dialog_colordimmer);

        findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });


        findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the latest seek bar level and picker colour, then closes the dialog.
                _listener.onOkButtonPressed(currentValue, r, g, b);
                dismiss();
            }
        });

        picker_layout = findViewById(R.id.picker_layout);
        title = findViewById(R.id.title);
        value = findViewById(R.id.value);
        seekBar = findViewById(R.id.seekBar);
        // Limits progress to 0–99. A level of 0 shows OFF and any higher level shows ON.
        seekBar.setMax(99);
        // The progress is set before the listener is attached, so the callback, which writes to
        // status, does not run while status is still null.
        seekBar.setProgress(currentValue);
        value.setText(String.format("Current Value is : %d%%", currentValue));
        title.setText("Control Color Dimmer");
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                value.setText(String.format("Current Value is : %d%%", progress));
                currentValue = progress;
                if (currentValue <= 0) {
                    status.setText("OFF");
                } else {
                    status.setText("ON");
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // The picker opens on the current colour and reports changes back through colorChanged on
        // this dialog.
        ColorPickerDialog.ColorPickerView picker = new ColorPickerDialog.ColorPickerView(mContext, this, Color.rgb(r,g,b));

        RelativeLayout.LayoutParams pickerParams = new RelativeLayout.LayoutParams(800, 800);
        pickerParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        picker.setLayoutParams(pickerParams);
        picker_layout.addView(picker);

        RelativeLayout.LayoutParams statusParams =new RelativeLayout.LayoutParams
                (RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        statusParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        status = new TextView(mContext);
        if (currentValue <= 0) {
            status.setText("OFF");
        } else {
            status.setText("ON");
        }
        status.setTextSize(22f);
        status.setTextColor(mContext.getResources().getColor(R.color.white));
        status.setLayoutParams(statusParams);

        // A 120-pixel box is centred in picker_layout with the status label centred inside it, so
        // ON or OFF appears at the middle of the 800-pixel picker.
        RelativeLayout.LayoutParams boxParams = new RelativeLayout.LayoutParams(120,120);
        boxParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        RelativeLayout box = new RelativeLayout(mContext);
        box.setLayoutParams(boxParams);
        box.addView(status);

        picker_layout.addView(box);

        show();
    }

    public interface ColorDimmerListener {
        void onOkButtonPressed(int value, int r, int g, int b);
    }
}
