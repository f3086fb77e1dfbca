/*
 * Lets the user pick a trigger duration of 0 to 100 seconds with a number picker and reports the
 * chosen number to the listener on OK. The picker's index equals the seconds shown, so the value
 * passed in is used directly as the starting index, and the picked index is returned unchanged.
 * showDialog builds and shows the dialog, then fills the picker.
 */
package com.zenlavo.xhome.widgets;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.NumberPicker;

import com.zenlavo.xhome.R;

import java.util.ArrayList;

public class TriggerDurationDialog extends Dialog {

    public interface TriggerDurationListener {
        void onOkButtonPressed(int sec);
    }

    Context mContext;
    TriggerDurationListener _listener;

    NumberPicker picker;
    int sec;

    public TriggerDurationDialog(Context context, int sec)
    {
        super(context);
        mContext = context;
        this.sec = sec;
    }

    public void setListener(TriggerDurationListener _l) {
        _listener = _l;
    }

    public void showDialog() {
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setCancelable(true);

        setContentView(R.layout.dialog_trigger_duration);

        picker = findViewById(R.id.picker);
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
                try {
                    // Any exception here, such as one from an unset listener, is printed and
                    // swallowed. dismiss is then skipped, so the dialog stays open.
                    sec = picker.getValue();
                    _listener.onOkButtonPressed(sec);
                    dismiss();
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // initContent runs after show; the picker was already found once setContentView ran, so it
        // can be filled here.
        show();

        initContent();
    }

    public void initContent() {
        ArrayList<String> list = new ArrayList<String>();
        // Builds 101 labels from "0" to "100", so index i shows i seconds.
        for(int i = 0; i <= 100; i ++){
            list.add(String.valueOf(i));
        }

        String[] labels = list.toArray(new String[list.size ()]);

        picker.setMinValue(0);
        picker.setMaxValue(labels.length - 1);
        picker.setDisplayedValues(labels);
        // sec is used directly as the index, and it matches its label because the labels start at
        // 0.
        picker.setValue(sec);
    }
}
