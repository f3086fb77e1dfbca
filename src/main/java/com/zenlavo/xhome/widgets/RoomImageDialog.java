package com.zenlavo.xhome.widgets;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.NumberPicker;

import com.zenlavo.xhome.R;

/**
 * Lets the user pick a room type. OK reports the chosen entry of room_title_list, whose index
 * the caller uses to find the room's icon and image.
 */
public class RoomImageDialog extends Dialog {

    public interface RoomImageListener {
        void onOkButtonPressed(String value);
    }

    Context mContext;
    RoomImageListener _listener;
    NumberPicker picker;
    String[] titles;

    public RoomImageDialog(Context context) {
        super(context);
        mContext = context;
    }

    public void setListener(RoomImageListener listener) {
        _listener = listener;
    }

    public void showDialog() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCancelable(true);
        setContentView(R.layout.dialog_room_image);

        titles = mContext.getResources().getStringArray(R.array.room_title_list);
        picker = findViewById(R.id.picker);
        picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        picker.setMinValue(0);
        picker.setMaxValue(titles.length - 1);
        picker.setDisplayedValues(titles);

        findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The caller sets the listener right after showDialog, before OK can be tapped.
                _listener.onOkButtonPressed(titles[picker.getValue()]);
                dismiss();
            }
        });

        show();
    }
}
