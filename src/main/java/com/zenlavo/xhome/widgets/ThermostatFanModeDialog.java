/*
 * Steps a thermostat setting through a fixed list with left and right arrows: fan speed (0 to 4)
 * when mode is true, operating mode (0 to 3) otherwise. currentValue holds the index, and each
 * arrow tap changes it by one within those bounds. updateState then maps the index to a label on
 * an animated TextSwitcher. OK reports mode and index to the FanModeListener, which must be set
 * beforehand.
 */
package com.zenlavo.xhome.widgets;

import android.app.Dialog;
import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.zenlavo.xhome.R;

public class ThermostatFanModeDialog extends Dialog{

    Context mContext;
    FanModeListener _listener;
    TextView title;
    TextSwitcher value;
    ImageView btn_left;
    ImageView btn_right;
    int currentValue;
    boolean mode;

    public ThermostatFanModeDialog(Context context, int currentValue, boolean mode){
        super(context);
        mContext = context;
        this.currentValue = currentValue;
        this.mode = mode;
    }

    public void setListener(FanModeListener listener){
        _listener = listener;
    }

    public void showDialog(){
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCancelable(true);
        setContentView(R.layout.dialog_thermostat_fanmode);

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
                _listener.onOkButtonPressed(mode, currentValue);
                dismiss();
            }
        });

        // The factory must be installed before the first setText, since the switcher builds its
        // two child TextViews from it.
        value = findViewById(R.id.value);
        value.setFactory(new ViewSwitcher.ViewFactory() {
            @Override
            public View makeView() {
                TextView myText = new TextView(getContext());
                myText.setGravity(Gravity.CENTER);
                myText.setTextSize(23);
                myText.setTextColor(ContextCompat.getColor(getContext(), R.color.grey));
                return myText;
            }
        });
        // New text slides in from the left while the old text slides out to the right.
        Animation in = AnimationUtils.loadAnimation(getContext(),android.R.anim.slide_in_left);
        Animation out = AnimationUtils.loadAnimation(getContext(),android.R.anim.slide_out_right);
        value.setInAnimation(in);
        value.setOutAnimation(out);


        title = findViewById(R.id.title);
        btn_left = findViewById(R.id.btn_left);
        btn_right = findViewById(R.id.btn_right);

        String _title = mode? "Thermostat Fan" : "Thermostat Mode";
        title.setText(_title);
        // Shows the starting value; if it is outside 0 to 4 the label is blank.
        updateState();

        btn_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stops at 0, so OFF is the lowest setting.
                if(currentValue <= 0) return;
                currentValue -=1;
                updateState();
            }
        });
        btn_right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Upper bound is index 4 (High) for the fan and 3 (Auto) for mode. A fan at 2
                // (Low) goes to 3 (Auto High), then 4 (High), and further taps do nothing.
                int max = mode? 4:3;
                if(currentValue >= max) return;
                currentValue +=1;
                updateState();

            }
        });

        show();
    }

    private void updateState(){
        String _val = "";
        // Cases 0 and 4 are shared by both lists, while 1 to 3 differ by mode; an index with no
        // case leaves the label empty.
        switch(currentValue){
            case 0:
                _val = "OFF";
                break;
            case 1:
                _val = mode? "Auto/Auto Low" : "Heating";
                break;
            case 2:
                _val = mode? "Low" : "Cooling";
                break;
            case 3:
                _val = mode? "Auto High" : "Auto";
                break;
            case 4:
                _val = "High";
                break;
        }
        value.setText(_val);
    }

    public interface FanModeListener{
        void onOkButtonPressed(boolean mode, int value);
    }
}
