/*
 * Shows a 0 to 99 percent slider, titled for a curtain when mode is true and for a light
 * otherwise, starting at the constructor's value. currentValue tracks every slider move and is
 * what OK hands to the SliderListener, which must be set before the tap; cancel discards it.
 */
package com.zenlavo.xhome.widgets;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import app.minimize.com.seek_bar_compat.SeekBarCompat;

import com.zenlavo.xhome.R;

public class SliderDialog extends Dialog{

    Context mContext;
    SliderListener _listener;
    TextView title;
    TextView value;
    SeekBarCompat seekBar;
    int currentValue;
    boolean mode;

    public SliderDialog(Context context, int currentValue, boolean mode){
        super(context);
        mContext = context;
        this.currentValue = currentValue;
        this.mode = mode;
    }

    public void setListener(SliderListener listener){
        _listener = listener;
    }

    public void showDialog(){
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCancelable(true);
        setContentView(R.layout.dialog_slider);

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
                // Reports the last slider position, or the starting value if the slider was never
                // moved.
                _listener.onOkButtonPressed(currentValue);
                dismiss();
            }
        });

        title = findViewById(R.id.title);
        value = findViewById(R.id.value);
        seekBar = findViewById(R.id.seekBar);
        seekBar.setMax(99);
        // Set before the change listener is attached, so the label is written explicitly on the
        // next line. A start value above 99 is clamped by the bar, but currentValue keeps it until
        // the slider moves.
        seekBar.setProgress(currentValue);
        value.setText(String.format("Current Value is : %d%%", currentValue));
        String _title = mode? "Control Curtain" : "Control Light";
        title.setText(_title);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Keeps the label and currentValue in step on every change, whether it comes from
                // the user or from code.
                value.setText(String.format("Current Value is : %d%%", progress));
                currentValue = progress;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        show();
    }

    public interface SliderListener{
        void onOkButtonPressed(int value);
    }
}
