/*
 * Fills each row of a device list with one DeviceModel's icon, name, description and a status box
 * whose text and background colour are chosen from the model's function type and raw values.
 * getView binds a new or recycled row through a ViewHolder, draws it, then registers an update
 * listener on the model. When the model reports a change, the row is redrawn on the UI thread by
 * updateStatus, and lightBackground tints its icon for two seconds before calling
 * notifyDataSetChanged so every row is rebound. updateStatus also shows OFFLINE when no heartbeat
 * for the device's uid in Global.deviceList is newer than six hours, and it clears the model's
 * updated flag after a toast. The context must be an Activity, since updates are posted through
 * it.
 */
package com.zenlavo.xhome.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenlavo.xhome.R;
import com.zenlavo.xhome.models.DeviceModel;
import com.zenlavo.xhome.models.Sensor;
import com.zenlavo.xhome.utils.Global;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Map;

public class DeviceAdapter extends BaseAdapter {
    /**
     * The caller's list itself is kept, not a copy, so getCount and getView see later changes to
     * it once notifyDataSetChanged is called.
     */
    private ArrayList<DeviceModel> list;
    /**
     * Cast to Activity when an update arrives, so it must be an Activity.
     */
    private Context context;
    private Handler handler;
    /**
     * Null until setOnItemLongClickListener is called; long presses are then ignored.
     */
    private LongClickListener onLongClickCallback = null;

    public void setOnItemLongClickListener(LongClickListener callback) {
        onLongClickCallback = callback;
    }

    /**
     * Receives the adapter position of the row whose left area was long-pressed.
     */
    public interface LongClickListener {
        void onLongClick(int position);
    }

    public DeviceAdapter(Context context, ArrayList<DeviceModel> list) {
        this.context = context;
        this.list = list;
        handler = new Handler();
    }

    public int getCount() {
        return list.size();
    }

    public Object getItem(int position) {
        return list.get(position);
    }

    /**
     * Ids are plain positions, so they shift when items are inserted or removed.
     */
    public long getItemId(int position) {
        return position;
    }

    /**
     * Caches the row's child views so a recycled row skips findViewById; model records which
     * device the row currently shows, which the update callback compares against.
     */
    private class ViewHolder {
        public ImageView device_icon;
        public RelativeLayout layout_value;
        public LinearLayout layout_left;
        public TextView device_name;
        public TextView device_desc;
        public TextView device_value;
        public ImageView battery;
        public DeviceModel model;
    }

    public View getView(final int position, View view, ViewGroup parent) {
        ViewHolder holder;
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.item_device, null);

            holder = new ViewHolder();
            holder.device_icon = view.findViewById(R.id.device_icon);
            holder.device_name = view.findViewById(R.id.device_name);
            holder.device_desc = view.findViewById(R.id.device_desc);
            holder.device_value = view.findViewById(R.id.device_value);
            holder.layout_value = view.findViewById(R.id.layout_value);
            holder.battery = view.findViewById(R.id.low_battery);
            holder.layout_left = view.findViewById(R.id.layout_left);
            // The holder travels with the view, so the else branch can recover it when the list
            // hands back a recycled row.
            view.setTag(holder);
        } else {
            holder = (ViewHolder)view.getTag();
        }
        final DeviceModel model = list.get(position);
        // Set on every bind, including recycled rows, so it always names the model last drawn into
        // this row.
        holder.model = model;
        holder.device_icon.setImageResource(model.icon);
        holder.device_name.setText(model.title);
        // desc must be non-null; an empty one shows "Not Assigned".
        holder.device_desc.setText(model.desc.isEmpty() ?  "Not Assigned" : model.desc);
        // A new listener is set on each bind so the position it reports is the one this row holds
        // now, not one from before recycling.
        holder.layout_left.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if(onLongClickCallback != null)
                    onLongClickCallback.onLongClick(position);
                // Returning false marks the long press as not consumed.
                return false;
            }
        });

        // Draws the current state before listening, so the row is correct even if no update ever
        // arrives.
        updateStatus(model, holder);
        // A holder recycled for another model since then is left alone.
        model.setOnUpdateListener(new DeviceModel.DeviceModelInterface() {
            @Override
            public void onUpdate() {
                ((Activity)context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (holder.model != model)
                            return;
                        updateStatus(model, holder);
                        // Runs after updateStatus, so the tint starts on a row already showing the
                        // new value.
                        lightBackground(model, holder);
                    }
                });
            }
        });

        return view;
    }

    /**
     * Sets the status text and box colour, the low-battery icon and possibly the OFFLINE override
     * from one model; the first matching branch wins, and any branch that sets no text leaves the
     * default "OFF".
     */
    private void updateStatus(DeviceModel model, ViewHolder holder) {
        String value = "OFF";
        // The layout's navy, kept by the types that set no colour (27, 28, 29), so a recycled row
        // does not keep the previous row's colour.
        holder.layout_value.setBackgroundColor(ContextCompat.getColor(context, R.color.navy));

        // Event-type devices only show whether they were just triggered
        if(model.functype == Sensor.PIR || model.functype == Sensor.Smoke
                || model.functype == Sensor.Flood || model.functype == Sensor.GPIO
                || model.functype == Sensor.CO || model.functype == Sensor.Glass) {
            // updated is still true here because it is only cleared at the end of this method; a
            // later rebind sees false and shows the default OFF.
            if(model.updated) {
                value = "Triggered";
                holder.layout_value.setBackgroundColor(ContextCompat.getColor(context, R.color.navy));
            }
            else
                holder.layout_value.setBackgroundColor(ContextCompat.getColor(context, R.color.assign));
        }
        else if(model.functype == Sensor.Illumination) {
            // The raw reading is shown as a percentage, e.g. 40 gives "40%" on navy; 0 or less
            // gives the assign colour.
            int sensorvalue = model.sensorvalue;
            value = sensorvalue + "%";
            if(sensorvalue > 0) {
                holder.layout_value.setBackgroundColor(ContextCompat.getColor(context, R.color.navy));
            }
            else {
                holder.layout_value.setBackgroundColor(ContextCompat.getColor(context, R.color.assign));
            }
        }
        else if(model.functype == Sensor.Curtain) {
            // Caps the stored value itself at 99, so the model keeps the capped number after
            // drawing; 255 shows "99%".
            if(model.basicvalue > 99)
                model.basicvalue = 99;
            value = String.format("%d", model.basicvalue) + "%";
            if(model.basicvalue > 0) {
                holder.layout_value.setBackgroundColor(ContextCompat.getColor(context, R.color.navy));
            }
            else {
                holder.layout_value.setBackgroundColor(ContextCompat.getColor(context, R.color.assign));
            }
        }
        else if(model.functype == Sensor.Remote) {
            // Only the text changes; the box keeps the navy set at the top.
            value = "Button " + model.sensorvalue;
        }
        else if(model.functype == Sensor.Siren) {
            // Only exactly 0xff (255) counts as on; any other value, including 99, shows "Alarm
            // off".
            if(model.basicvalue == 0xff) {
                value = "Alarm on";
                holder.layout_value.setBackgroundColor(ContextCompat.getColor(context, R.color.navy));
            }
            else {
                value = "Alarm off";
                holder.layout_value.setBackgroundColor(ContextCompat.getColor(context, R.color.assign));
            }
        }
        else if(model.functype == Sensor.DoorLock) {
            // Values 0 to 99 read as unlocked, and anything above, e.g. 0xff, as locked.
            if(model.basicvalue <= 99) {
                value = "UnLocked";
                holder.layout_value.setBackgroundColor(ContextCompat.getColor(context, R.color.navy));
            }
            else {
                value = "Locked";
                holder.layout_value.setBackgroundColor(ContextCompat.getColor(context, R.color.assign));
            }
        }
        else if(model.functype == Sensor.MeterSwitch) {
            if(model.basicvalue > 0) {
                // sensorvalue is in tenths of a watt, so 1234 gives "123.4w"; the reading is only
                // shown while basicvalue is positive.
                value = String.valueOf(model.sensorvalue/10.0f) + "w";
                holder.layout_value.setBackgroundColor(ContextCompat.getColor(context, R.color.navy));
            }
            else {
                value = "OFF";
                holder.layout_value.setBackgroundColor(ContextCompat.getColor(context, R.color.assign));
            }
        }
        else if(model.functype == Sensor.Switch) {
            if(model.basicvalue > 0) {
                value = "ON";
                holder.layout_value.setBackgroundColor(ContextCompat.getColor(context, R.color.navy));
            }
            else {
                value = "OFF";
                holder.layout_value.setBackgroundColor(ContextCompat.getColor(context, R.color.assign));
            }
        }
        else if(model.functype == Sensor.DoorWindow) {
            if(model.basicvalue == 0xff) {     // this is open
                value = "Open";
                holder.layout_value.setBackgroundColor(ContextCompat.getColor(context, R.color.navy));
            }
            else {
                // Any value other than exactly 0xff shows Close.
                value = "Close";
                holder.layout_value.setBackgroundColor(ContextCompat.getColor(context, R.color.assign));
            }
        }
        else if(model.functype == Sensor.SmartButton) {
            // This branch and the next show raw numbers and keep the navy box.
            value = String.valueOf(model.basicvalue);
        }
        else if(model.functype == Sensor.MeterSensor) {
            value = String.valueOf(model.sensorvalue) + " w";
        }
        else if((model.functype >= Sensor.Temperature && model.functype <= Sensor.Glass) ||
                (model.functype >= Sensor.Remote && model.functype <= Sensor.MeterSensor)) {
            // The raw reading is scaled by its unit: a tenth for Celsius, Fahrenheit and Watt, a
            // hundredth for Voltage, Kilowatt and case 8; a unit with no case leaves the value
            // unscaled and the suffix empty.
            double df = model.sensorvalue;
            String unit = "";

            switch(model.sensorunit) {
                case Sensor.Celsius:
                    df *= 0.1;
                    unit = context.getResources().getString(R.string.celsius);
                    break;

                case Sensor.Fahrenheit:
                    df *= 0.1;
                    unit = context.getResources().getString(R.string.fahrenheit);
                    break;

                case Sensor.Percentage:
                    unit = "%";
                    break;

                case Sensor.Lux:
                    unit = "lx";
                    break;

                case Sensor.Watt:
                    df *= 0.1;
                    unit = "W";
                    break;
                case Sensor.Voltage:
                    df *= 0.01;
                    unit = "V";
                    break;
                case Sensor.Current:
                    unit = "mA";
                    break;
                case 8:
                    df *= 0.01;
                    unit = "%";
                    break;
                case Sensor.Kilowatt:
                    df *= 0.01;
                    unit = "kWh";
                    break;
            }
            // Only a scaled value in (0, 100] is printed, e.g. Celsius 235 gives "23.50" plus the
            // celsius string; with an empty suffix it shows "ON".
            if (df > 0 && df <= 100) {
                value = unit.isEmpty() ? "ON" : String.format("%.2f", df) + unit;
                holder.layout_value.setBackgroundColor(ContextCompat.getColor(context, R.color.navy));
            }
            else if(df > 100) {
                value = "ON";
                holder.layout_value.setBackgroundColor(ContextCompat.getColor(context, R.color.navy));
            }
            else {
                // Zero and negative readings both show OFF, so a temperature of -5.0 reads as OFF.
                value = "OFF";
                holder.layout_value.setBackgroundColor(ContextCompat.getColor(context, R.color.assign));
            }
        }
        else if(model.functype == Sensor.DoorLock) {
            if(model.basicvalue == 0xff) {
                value = "Lock";
                holder.layout_value.setBackgroundColor(ContextCompat.getColor(context, R.color.navy));
            }
            else {
                value = "Unlock";
                holder.layout_value.setBackgroundColor(ContextCompat.getColor(context, R.color.assign));
            }
        }
        else if(model.functype == Sensor.ThermostatFan) {
            // Codes 0 to 4 get a name; any other code keeps the default "OFF" text while the
            // colour still follows fanmode > 0.
            int fanmode = model.sensorvalue;

            switch (fanmode) {
                case 0:
                    value = "OFF";
                    break;
                case 1:
                    value = "Auto/Auto Low";
                    break;
                case 2:
                    value = "Low";
                    break;
                case 3:
                    value = "Auto High";
                    break;
                case 4:
                    value = "High";
                    break;
            }

            if(fanmode > 0) {
                holder.layout_value.setBackgroundColor(ContextCompat.getColor(context, R.color.navy));
            }
            else {
                holder.layout_value.setBackgroundColor(ContextCompat.getColor(context, R.color.assign));
            }
        }
        else if(model.functype == Sensor.ThermostatMode) {
            // Codes 0 to 3 are named; other codes keep the "OFF" text, but positive ones still
            // turn the box navy.
            int thermostatmode = model.sensorvalue;

            switch (thermostatmode) {
                case 0:
                    value = "OFF";
                    break;
                case 1:
                    value = "Heating";
                    break;
                case 2:
                    value = "Cooling";
                    break;
                case 3:
                    value = "Auto";
                    break;
            }

            if(thermostatmode > 0) {
                holder.layout_value.setBackgroundColor(ContextCompat.getColor(context, R.color.navy));
            }
            else {
                holder.layout_value.setBackgroundColor(ContextCompat.getColor(context, R.color.assign));
            }
        }
        else if(model.functype == Sensor.ThermostatTemperature) {
            // Only Celsius and Fahrenheit are scaled by a tenth; other units print the raw value
            // with no suffix, e.g. 215 in Celsius shows "21.50" with the celsius string.
            double df = model.sensorvalue;
            String unit = "";
            switch(model.sensorunit) {
                case Sensor.Celsius:
                    df *= 0.1;
                    unit = context.getResources().getString(R.string.celsius);
                    break;

                case Sensor.Fahrenheit:
                    df *= 0.1;
                    unit = context.getResources().getString(R.string.fahrenheit);
                    break;
            }

            if(df > 0) {
                value = String.format("%.2f", df) + unit;
                holder.layout_value.setBackgroundColor(ContextCompat.getColor(context, R.color.navy));
            }
            else {
                value = "OFF";
                holder.layout_value.setBackgroundColor(ContextCompat.getColor(context, R.color.assign));
            }
        }
        else {
            // The fallback covers every type not matched above; basicvalue is capped at 99 in the
            // model itself before use, so 255 displays as 99.
            if(model.basicvalue > 99)
                model.basicvalue = 99;

            int iValue = model.basicvalue;
            String presentunit = "";

            // Only these types get a "%" suffix, e.g. a Dimmer at 50 shows "50%"; the rest show
            // just "ON" or "OFF".
            if (model.functype == Sensor.Dimmer || model.functype == Sensor.Curtain ||
                    model.functype == 30 || model.functype == Sensor.ColorDimmer) {
                presentunit = "%";
            }
            if(iValue > 0 && iValue <= 100) {
                value = presentunit.isEmpty() ? "ON" : String.format("%d", iValue) + presentunit;
                holder.layout_value.setBackgroundColor(ContextCompat.getColor(context, R.color.navy));
                // ColorDimmer replaces the navy with the model's own R, G, B colour, e.g. 255, 0,
                // 0 shows red.
                if(model.functype == Sensor.ColorDimmer) {
                    holder.layout_value.setBackgroundColor(Color.rgb(model.R, model.G, model.B));
                }
            }
            else if(iValue > 100) {
                value = "ON";
                holder.layout_value.setBackgroundColor(ContextCompat.getColor(context, R.color.navy));
            }
            else {
                value = "OFF";
                holder.layout_value.setBackgroundColor(ContextCompat.getColor(context, R.color.assign));
            }
        }
        holder.device_value.setText(value);
        // INVISIBLE rather than GONE keeps the icon's space, so the row layout does not shift.
        if(model.isLowBattery)
            holder.battery.setVisibility(View.VISIBLE);
        else
            holder.battery.setVisibility(View.INVISIBLE);

        try {
            /*
                Check device status
             */
            if(model.lastbeattime != null) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

                // Starts at 0, so if no entry matches the uid the elapsed time is the whole epoch
                // and the device shows OFFLINE.
                Long lastTime = Long.valueOf(0);

                // Several entries may share this uid; the newest heartbeat of any of them counts,
                // taking the later of the parsed text time and lastbeattime_utc.
                for(Map.Entry<String, DeviceModel> entry: Global.deviceList.entrySet()) {
                    DeviceModel modelDevice = entry.getValue();
                    if(modelDevice.uid != model.uid)
                        continue;

                    // A missing or badly formatted lastbeattime counts as no heartbeat.
                    Long upper = modelDevice.lastBeat(sdf);
                    if(modelDevice.lastbeattime_utc > upper)
                        upper = modelDevice.lastbeattime_utc;   // utc

                    if(upper > lastTime)
                        lastTime = upper;
                }

                // 6*3600*1000 is 21,600,000 ms, six hours, and fits in an int; Smoke devices are
                // exempt. This runs after the status text is set, so OFFLINE replaces it.
                if(System.currentTimeMillis() - lastTime > 6*3600*1000 && model.functype != Sensor.Smoke) {
                    holder.device_value.setText("OFFLINE");
                    holder.layout_value.setBackgroundColor(ContextCompat.getColor(context, R.color.assign));
                }
            }

        }
        catch (Exception e) {
            // Any failure in the check leaves the status already drawn and only prints the trace.
            e.printStackTrace();
        }

        // The toast appears once per update because the flag is cleared right after, which is also
        // why event-type rows lose "Triggered" on their next bind.
        if(model.updated) {
            Log.d("DeviceStatusUpdated", "Sensor: " + model.title + " : " + model.uid);
            Toast.makeText(context, "Updated: " + model.title, Toast.LENGTH_SHORT).show();
            model.updated = false;
        }

    }

    /**
     * Tints the icon navy, then after 2000 ms restores white and rebinds all rows; the 1000 ms
     * tick does nothing.
     */
    private void lightBackground(DeviceModel model, final ViewHolder holder) {
        holder.device_icon.setColorFilter(ContextCompat.getColor(context, R.color.navy));

        new CountDownTimer(2000, 1000) {
            @Override
            public void onTick(long l) {

            }

            @Override
            public void onFinish() {
                holder.device_icon.setColorFilter(ContextCompat.getColor(context, R.color.white));
                // Rebinds every visible row, which turns an event row's "Triggered" back to "OFF"
                // now that updated is false.
                notifyDataSetChanged();
            }
        }.start();
    }
}
