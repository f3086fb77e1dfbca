/*
 * Shows an editable schedule: seven day tiles toggle which weekdays are on, and two seek bars pick
 * a start and end time of day in 10-minute steps. showDialog inflates the layout and collects the
 * views, then fills them from the ScheduleModel given to the constructor before it attaches any
 * listeners. Each tap or slider move is written straight into that same model object, through
 * calculateWeekDays for days and through the start and end hour and minute fields for times. The
 * OK button hands that model to the ScheduleListener, which must be set beforehand; cancel only
 * dismisses the dialog.
 */
package com.zenlavo.xhome.widgets;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import app.minimize.com.seek_bar_compat.SeekBarCompat;

import com.zenlavo.xhome.R;
import com.zenlavo.xhome.models.ScheduleModel;

public class ScheduleDialog extends Dialog{
    Context mContext;
    /**
     * Minutes per seek-bar step, so progress p stands for p*10 minutes after midnight.
     */
    final int per_val = 10;
    ScheduleListener _listener;

    LinearLayout[] layouts;

    /**
     * Day-on flags indexed from Sunday=0 to Saturday=6, in the same order as layouts; initContent,
     * the tile click handlers and schedule.calculateWeekDays all share this array.
     */
    Boolean[] enables;
    Boolean sunday_enable;
    Boolean monday_enable;
    Boolean tuesday_enable;
    Boolean wednesday_enable;
    Boolean thursday_enable;
    Boolean friday_enable;
    Boolean saturday_enable;
    TextView title;
    TextView text_from;
    TextView text_to;
    SeekBarCompat seekBar_from;
    SeekBarCompat seekBar_to;

    int currentValue;
    ScheduleModel schedule;


    public ScheduleDialog(Context context, ScheduleModel schedule){
        super(context);
        this.mContext = context;
        this.schedule = schedule;
    }

    public void setListener(ScheduleListener listener){
        _listener = listener;
    }

    public void showDialog(){
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCancelable(true);
        setContentView(R.layout.dialog_schedule);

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
                // The listener must be set via setListener before OK is tapped; the model passed
                // is the schedule field that the controls have been editing.
                _listener.onOkButtonPressed(schedule);
                dismiss();
            }
        });


        LinearLayout monday = findViewById(R.id.monday);
        LinearLayout tuesday = findViewById(R.id.tuesday);
        LinearLayout wednesday = findViewById(R.id.wednesday);
        LinearLayout thursday = findViewById(R.id.thursday);
        LinearLayout friday = findViewById(R.id.friday);
        LinearLayout saturday = findViewById(R.id.saturday);
        LinearLayout sunday = findViewById(R.id.sunday);

        title = findViewById(R.id.title);
        text_from = findViewById(R.id.text_from);
        text_to = findViewById(R.id.text_to);
        seekBar_from = findViewById(R.id.seekBar_from);
        seekBar_to = findViewById(R.id.seekBar_to);

        layouts = new LinearLayout[]{sunday, monday, tuesday, wednesday, thursday, friday, saturday};
        // The day fields are still null here, so the array starts with null slots. initContent
        // unboxes each slot right after schedule.WeekDaysToBoolean(enables), so that call must
        // leave no slot null.
        enables = new Boolean[]{sunday_enable, monday_enable, tuesday_enable, wednesday_enable, thursday_enable, friday_enable, saturday_enable};

        initContent();
        // initSeekBar runs before initListener so its setProgress calls reach no change listener;
        // otherwise calculateBarValueToTime would fire and overwrite the schedule's stored times
        // with the bar positions.
        initSeekBar();
        initListener();
        show();
    }

    public void initContent(){
        // Resets every tile to the off colour first, so only the days set in the model end up
        // highlighted.
        clearColor();
        schedule.WeekDaysToBoolean(enables);
        for(int i=0; i<enables.length; i++){
            if(enables[i]){
                layouts[i].setBackgroundColor(mContext.getResources().getColor(R.color.navy_bright));
            }
        }
    }
    public void initSeekBar(){
        // Max 143 gives 144 steps of 10 minutes: 0 is 00:00 and 143 is 23:50.
        seekBar_from.setMax(143);
        seekBar_to.setMax(143);
        // Both positions are replaced on the next line by calculateTimeToBarValue, which takes
        // them from the schedule's stored times.
        seekBar_from.setProgress(currentValue);
        seekBar_to.setProgress(currentValue);
        calculateTimeToBarValue();
    }
    public void clearColor(){
        for(LinearLayout layout : layouts){
            layout.setBackgroundColor(mContext.getResources().getColor(R.color.assign));
        }
    }

    public void initListener(){
        for(int i=0; i<layouts.length; i++){
            final int finalI = i;
            final LinearLayout layout = layouts[i];
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Flips the tapped day and recolours only its tile, then pushes the whole
                    // array back into the model so the schedule matches what is highlighted.
                    enables[finalI] = !enables[finalI];
                    int click_color = mContext.getResources().getColor(R.color.navy_bright);
                    int noclick_color = mContext.getResources().getColor(R.color.assign);
                    layout.setBackgroundColor(enables[finalI]? click_color: noclick_color);
                    schedule.calculateWeekDays(enables);
                }
            });
        }

        seekBar_from.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                calculateBarValueToTime("from", progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        seekBar_to.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                calculateBarValueToTime("to", progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    private void calculateBarValueToTime(String which, int val){
        // Converts a bar position to a time: val 81 gives 810 minutes, hour 13 and minute 30,
        // shown as "13:30PM". The hour stays on the 24-hour clock, and single digits get a leading
        // zero.
        int min = val*per_val;
        int hour = min / 60;
        int minute = min % 60;
        String h = hour>=10? "" : "0";
        String m = minute>=10? "" : "0";
        // PM from 720 minutes (12:00) onward and AM before that; only the suffix changes, never
        // the hour.
        String e = min>=12*60? "PM" : "AM";

        String time = h + hour + ":" + m + minute + e;
        if(which.equals("from")) {
            text_from.setText("From " + time);
            schedule.start_hour = hour;
            schedule.start_minute = minute;
        }else{
            text_to.setText("To      " + time);
            schedule.end_hour = hour;
            schedule.end_minute = minute;
        }
    }

    private void calculateTimeToBarValue(){
        //from
        int _from_hour = schedule.start_hour;
        int _from_minute = schedule.start_minute;

        String _from_h = _from_hour>=10? "" : "0";
        String _from_m = _from_minute>=10? "" : "0";
        // Uses the same formatting as calculateBarValueToTime but builds it from the model's own
        // hour and minute, so the text shows the exact stored time; 7 and 45 become "07:45AM".
        String _from_e = _from_hour*60+_from_minute>=12*60? "PM" : "AM";

        String time = _from_h + _from_hour + ":" + _from_m + _from_minute + _from_e;
        text_from.setText("From " + time);
        // Integer division rounds down to a 10-minute step: 7:45 is 465 minutes, so progress is
        // 46, which the bar reads as 7:40. No listener is attached yet, so the model keeps 7:45.
        seekBar_from.setProgress(( _from_hour*60+_from_minute)/per_val);

        //end
        int _end_hour = schedule.end_hour;
        int _end_minute = schedule.end_minute;

        String _end_h = _end_hour>=10? "" : "0";
        String _end_m = _end_minute>=10? "" : "0";
        String _end_e = _end_hour*60+_end_minute>=12*60? "PM" : "AM";

        String time2 = _end_h + _end_hour + ":" + _end_m + _end_minute + _end_e;
        text_to.setText("To      " + time2);
        seekBar_to.setProgress((_end_hour*60+_end_minute)/per_val);
    }

    public interface ScheduleListener{
        void onOkButtonPressed(ScheduleModel model);
    }

}
