/*
 * Lets the user pick a siren tone level from Mute or 1 to 6 on a NumberPicker, starting at the
 * value given to the constructor, and reports the picked index to the SirenToneListener on OK.
 */
package com.zenlavo.xhome.widgets;

import android.app.Dialog;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.NumberPicker;

import com.zenlavo.xhome.R;

public class SirenToneDialog extends Dialog{
    Context mContext;
    NumberPicker picker;
    SirenToneListener _listener;
    String[] values = new String[]{"Mute","1","2","3","4","5","6"};
    int currentValue;

    public SirenToneDialog(Context context, int currentValue){
        super(context);
        mContext = context;
        this.currentValue = currentValue;

    }

    public void setListener(SirenToneListener listener){
        _listener = listener;
    }

    public void showDialog(){
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCancelable(true);
        setContentView(R.layout.dialog_sirentone);

        picker = findViewById(R.id.picker);

        // Keeps the picker's text field from taking focus, so the value can't be typed in with the
        // keyboard.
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
                Log.e("devlog", "picker.getValue(): " + picker.getValue());
                // The reported level is the picker index: 0 means Mute, and 1 to 6 match their
                // labels.
                _listener.onOkButtonPressed(picker.getValue());
                dismiss();
            }
        });

        initContent();
        show();
    }

    public void initContent(){
        picker.setMinValue(0);
        // Range 0 to 6, one step per entry in values, so each index maps straight to a label.
        picker.setMaxValue(values.length - 1);
        picker.setDisplayedValues(values);
        try{
            picker.setValue(currentValue);
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    public interface SirenToneListener{
        void onOkButtonPressed(int level);
    }
}
