/*
 * Binds a list of DeviceModel entries to list rows that show an icon, a name, a description, a
 * value badge and a low-battery marker. getView inflates or reuses a row, caches its views in a
 * ViewHolder, fills them, wires taps to the caller's listeners and subscribes to the model's
 * updates. updateStatus turns the model's function type, unit and raw values into the badge text
 * and a navy or assign background, then may replace the text with OFFLINE based on heartbeat times
 * in Global.deviceList. When a model reports an update, its row is redrawn on the UI thread, and
 * lightBackground tints the icon for two seconds before refreshing the whole list.
 */
package com.zenlavo.xhome.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.CountDownTimer;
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

import com.zenlavo.xhome.R;
import com.zenlavo.xhome.interfaces.ListItemClickListener;
import com.zenlavo.xhome.models.DeviceModel;
import com.zenlavo.xhome.models.Sensor;
import com.zenlavo.xhome.utils.Global;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Map;

public class DeviceViewAdapter extends BaseAdapter {
    /**
     * Held by reference, not copied, so the caller's later changes to the list appear once
     * notifyDataSetChanged runs; positions index directly into it.
     */
    private ArrayList<DeviceModel> list;
    /**
     * Source of the inflater, colours and strings for every row.
     */
    private Context context;

    /**
     * Optional; while null, taps on a row are ignored. It receives a tag naming the tapped area
     * (Value, Left or Desc) and the row position.
     */
    private ListItemClickListener onClickCallback = null;

    /**
     * Optional; only the left area of a row reports long presses to it.
     */
    private LongClickListener onLongClickCallback = null;

    public DeviceViewAdapter(Context context, ArrayList<DeviceModel> list) {
        super();
        this.context = context;
        this.list = list;
    }

    public void setOnItemClickListener(ListItemClickListener callback) {
        onClickCallback = callback;
    }

    public void setOnItemLongClickListener(LongClickListener callback) {
        onLongClickCallback = callback;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id follows the slot, not the device, when the list
        // is reordered.
        return position;
    }

    public interface LongClickListener {
        void onLongClick(int position);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // A new row is inflated and its view lookups are cached in the tag. A recycled row reuses
        // the cached holder, so every view below must be set again on each bind, or it would keep
        // the previous device's state.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated without a parent, so the row is not attached here; the list attaches the
            // returned view.
            convertView = inflater.inflate(R.layout.item_device, null);

            holder = new ViewHolder();
            holder.device_icon = convertView.findViewById(R.id.device_icon);
            holder.device_name = convertView.findViewById(R.id.device_name);
            holder.device_desc = convertView.findViewById(R.id.device_desc);
            holder.device_value = convertView.findViewById(R.id.device_value);
            holder.layout_value = convertView
                    .findViewById(R.id.layout_value);
            holder.layout_left = convertView.findViewById(R.id.layout_left);
            holder.battery = convertView.findViewById(R.id.low_battery);
            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final DeviceModel model = list.get(position);
        // Records which model the row now shows; the update callback compares against it to skip
        // rows recycled for another device.
        holder.model = model;

        holder.device_icon.setImageResource(model.icon);
        holder.device_name.setText(model.title);

        // desc must not be null; an empty description shows the Not Assigned placeholder.
        if (model.desc.isEmpty()) {
            holder.device_desc.setText("Not Assigned");
        } else {
            holder.device_desc.setText(model.desc);
        }

        // A final copy, so the anonymous update callback can reach the same holder after getView
        // returns.
        final ViewHolder boundHolder = holder;

        // Listeners are set again on every bind, so the captured position matches the device this
        // row now shows.
        holder.layout_value.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (onClickCallback != null)
                    onClickCallback.onListItemClickListener("Value", position);
            }
        });

        holder.layout_left.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (onClickCallback != null)
                    onClickCallback.onListItemClickListener("Left", position);
            }
        });

        holder.device_desc.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (onClickCallback != null)
                    onClickCallback.onListItemClickListener("Desc", position);
            }
        });

        holder.layout_left.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (onLongClickCallback != null)
                    onLongClickCallback.onLongClick(position);

                // Consumed, so the "Left" click callback does not also fire on release.
                return true;
            }
        });

        //Set Initial Default Status
        updateStatus(model, holder);

        // Updates may arrive off the UI thread, so they are posted to the Activity. The cast fails
        // if context is not an Activity. The status is redrawn first, then the icon flashes; a row
        // since recycled for another device is left alone.
        model.setOnUpdateListener(new DeviceModel.DeviceModelInterface() {
            @Override
            public void onUpdate() {
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (boundHolder.model != model)
                            return;
                        updateStatus(model, boundHolder);
                        lightBackground(model, boundHolder);
                    }
                });
            }
        });

        return convertView;
    }

    /**
     * Computes the badge text and background for one model by testing function types in order,
     * where the first match wins, then applies the battery and offline state. It also clamps some
     * values and clears model.updated, so it changes the model as well as the row.
     */
    private void updateStatus(DeviceModel model, ViewHolder holder) {
        // Default text for any branch that sets nothing else, for example a thermostat fan value
        // outside 0 to 4.
        String val_text = "OFF";
        // The layout's navy, kept by the types that set no colour (27, 28, 29), so a recycled row
        // does not keep the previous row's colour.
        holder.layout_value.setBackgroundColor(ContextCompat.getColor(context, R.color.navy));
        // Event-type sensors only show whether they have been triggered
        if (model.functype == Sensor.PIR || model.functype == Sensor.Smoke
                || model.functype == Sensor.Flood
                || model.functype == Sensor.GPIO || model.functype == Sensor.CO
                || model.functype == Sensor.Glass) {
            // The flag is read before it is cleared at the end of this method, so Triggered shows
            // only until the next redraw of this model, such as the one lightBackground starts two
            // seconds later.
            if (model.updated) {
                val_text = "Triggered";
                holder.layout_value.setBackgroundColor(ContextCompat.getColor(context, R.color.navy));
            } else {
                holder.layout_value.setBackgroundColor(ContextCompat.getColor(context, R.color.assign));
            }
        } else if (model.functype == Sensor.Illumination) {
            // Shown as the raw value with a percent sign, without scaling.
            val_text = model.sensorvalue + "%";
            if (model.sensorvalue > 0) {
                holder.layout_value.setBackgroundColor(ContextCompat.getColor(context, R.color.navy));
            } else {
                holder.layout_value.setBackgroundColor(ContextCompat.getColor(context, R.color.assign));
            }
        } else if (model.functype == Sensor.Curtain) {
            // The clamp is written back into the model, so a stored 255 becomes 99 and shows 99%.
            if (model.basicvalue > 99) {
                model.basicvalue = 99;
            }
            val_text = String.format("%d", model.basicvalue) + "%";
            if (model.basicvalue > 0) {
                holder.layout_value.setBackgroundColor(ContextCompat.getColor(context, R.color.navy));
            } else {
                holder.layout_value.setBackgroundColor(ContextCompat.getColor(context, R.color.assign));
            }
        } else if (model.functype == Sensor.Remote) {
            val_text = "Button " + model.sensorvalue;
        } else if (model.functype == Sensor.Siren) { // Alarm
            // Only exactly 255 counts as on; any other value, 254 included, shows Alarm off.
            if (model.basicvalue == 255) {
                val_text = "Alarm on";
                holder.layout_value.setBackgroundColor(ContextCompat.getColor(context, R.color.navy));
            } else {
                val_text = "Alarm off";
                holder.layout_value.setBackgroundColor(ContextCompat.getColor(context, R.color.assign));
            }
        } else if (model.functype == Sensor.DoorLock) { // Doorlock
            // Values up to 99, negatives included, read as unlocked and anything above as locked,
            // so 255 shows Locked.
            if (model.basicvalue <= 99) {
                val_text = "UnLocked";
                holder.layout_value.setBackgroundColor(ContextCompat.getColor(context, R.color.navy));
            } else {
                val_text = "Locked";
                holder.layout_value.setBackgroundColor(ContextCompat.getColor(context, R.color.assign));
            }
        } else if (model.functype == Sensor.MeterSwitch) {
            if (model.basicvalue > 0) {
                // The reading is in tenths of a watt, so 1234 shows 123.4w, but only while
                // basicvalue reports the switch as on.
                float pval = model.sensorvalue;
                pval = pval / 10.0f;
                val_text = pval + "w";
                holder.layout_value.setBackgroundColor(ContextCompat.getColor(context, R.color.navy));
            } else {
                val_text = "OFF";
                holder.layout_value.setBackgroundColor(ContextCompat.getColor(context, R.color.assign));
            }
        } else if (model.functype == Sensor.Switch) {
            if (model.basicvalue > 0) {
                val_text = "ON";
                holder.layout_value.setBackgroundColor(ContextCompat.getColor(context, R.color.navy));
            } else {
                val_text = "OFF";
                holder.layout_value.setBackgroundColor(ContextCompat.getColor(context, R.color.assign));
            }
        } else if (model.functype == Sensor.DoorWindow) {
            // As with the siren, only 255 means open.
            if (model.basicvalue == 255) {
                val_text = "Open";
                holder.layout_value.setBackgroundColor(ContextCompat.getColor(context, R.color.navy));
            } else {
                val_text = "Close";
                holder.layout_value.setBackgroundColor(ContextCompat.getColor(context, R.color.assign));
            }
        } else if (model.functype == Sensor.SmartButton) {
            // Raw basicvalue as plain text, so 3 shows 3, on the default navy background.
            val_text = String.valueOf(model.basicvalue);
        } else if (model.functype == Sensor.MeterSensor) {
            val_text = model.sensorvalue + " w";
        } else if ((model.functype >= Sensor.Temperature && model.functype <= Sensor.Glass) || (model.functype >= Sensor.Remote && model.functype <= Sensor.MeterSensor)) {
            // Sensor reading, scaled according to its unit
            double pval = model.sensorvalue;
            String unit_str = "";

            // Units stored in tenths or hundredths are scaled here. A Celsius value of 235 becomes
            // 23.50 with the celsius string, and a Voltage value of 23000 becomes 230 before the
            // range check below. Unknown units keep the raw value and no unit text.
            switch (model.sensorunit) {
                case Sensor.Celsius:
                    unit_str = context.getResources().getString(R.string.celsius);
                    pval = pval * 0.1;
                    break;
                case Sensor.Fahrenheit:
                    unit_str = context.getResources().getString(R.string.fahrenheit);
                    pval = pval * 0.1;
                    break;
                case Sensor.Percentage:
                    unit_str = "%";
                    break;
                case Sensor.Lux:
                    unit_str = "lx";
                    break;
                case Sensor.Watt:
                    unit_str = "W";
                    pval = pval * 0.1;
                    break;
                case Sensor.Voltage:
                    unit_str = "V";
                    pval = pval * 0.01;
                    break;
                case Sensor.Current:
                    unit_str = "mA";
                    break;
                case 8:
                    unit_str = "%";
                    pval = pval * 0.01;
                    break;
                case Sensor.Kilowatt:
                    unit_str = "kWh";
                    pval = pval * 0.01;
                    break;
                default:
                    break;
            }

            // Only readings in (0, 100] are printed, with two decimals; larger ones collapse to ON
            // and zero or negative ones to OFF. So 230 V shows ON, a raw Celsius value of -50
            // shows OFF, and a unitless reading in range shows ON.
            if (pval > 0 && pval <= 100) {
                if (unit_str.isEmpty()) {
                    val_text = "ON";
                } else {
                    val_text = String.format("%.2f", pval) + unit_str;
                }
                holder.layout_value.setBackgroundColor(ContextCompat.getColor(context, R.color.navy));
            } else if (pval > 100) {
                val_text = "ON";
                holder.layout_value.setBackgroundColor(ContextCompat.getColor(context, R.color.navy));
            } else {
                val_text = "OFF";
                holder.layout_value.setBackgroundColor(ContextCompat.getColor(context, R.color.assign));
            }
        } else if (model.functype == Sensor.DoorLock) { // Doorlock
            if (model.basicvalue == 255) {
                val_text = "Lock";
                holder.layout_value.setBackgroundColor(ContextCompat.getColor(context, R.color.navy));
            } else {
                val_text = "Unlock";
                holder.layout_value.setBackgroundColor(ContextCompat.getColor(context, R.color.assign));
            }
        } else if (model.functype == Sensor.ThermostatFan) { // Fan speed
            // Values outside 0 to 4 keep the default OFF text, yet any positive value still gets
            // the navy background.
            switch (model.sensorvalue) {
                case 0:
                    val_text = "OFF";
                    break;
                case 1:
                    val_text = "Auto/Auto Low";
                    break;
                case 2:
                    val_text = "Low";
                    break;
                case 3:
                    val_text = "Auto High";
                    break;
                case 4:
                    val_text = "High";
                    break;
                default:
                    break;
            }
            if (model.sensorvalue > 0) {
                holder.layout_value.setBackgroundColor(ContextCompat.getColor(context, R.color.navy));
            } else {
                holder.layout_value.setBackgroundColor(ContextCompat.getColor(context, R.color.assign));
            }
        } else if (model.functype == Sensor.ThermostatMode) { // Work mode
            // Values above 3 keep the OFF text, but a positive value still turns the badge navy.
            switch (model.sensorvalue) {
                case 0:
                    val_text = "OFF";
                    break;
                case 1:
                    val_text = "Heating";
                    break;
                case 2:
                    val_text = "Cooling";
                    break;
                case 3:
                    val_text = "Auto";
                    break;
                default:
                    break;
            }
            if (model.sensorvalue > 0) {
                holder.layout_value.setBackgroundColor(ContextCompat.getColor(context, R.color.navy));
            } else {
                holder.layout_value.setBackgroundColor(ContextCompat.getColor(context, R.color.assign));
            }
        } else if (model.functype == Sensor.ThermostatTemperature) { // Temperature set point
            double pval = model.sensorvalue;
            String unit_str = "";

            // Only Celsius and Fahrenheit are scaled by a tenth: 215 in Celsius shows 21.50 with
            // the celsius string, while other units show the raw number with no unit.
            switch (model.sensorunit) {
                case Sensor.Celsius:
                    unit_str = context.getResources().getString(R.string.celsius);
                    pval = pval * 0.1;
                    break;
                case Sensor.Fahrenheit:
                    unit_str = context.getResources().getString(R.string.fahrenheit);
                    pval = pval * 0.1;
                    break;
                default:
                    break;
            }

            // Any positive set point is printed; zero or below shows OFF.
            if (pval > 0) {
                val_text = String.format("%.2f", pval) + unit_str;
                holder.layout_value.setBackgroundColor(ContextCompat.getColor(context, R.color.navy));
            } else {
                val_text = "OFF";
                holder.layout_value.setBackgroundColor(ContextCompat.getColor(context, R.color.assign));
            }
        } else {
            // Fallback for every type not matched above; the clamp to 99 is written back into the
            // model.
            if (model.basicvalue > 99) {
                model.basicvalue = 99;
            }
            int pval = model.basicvalue;
            String unit_str = "";

            // Only these types get a percent sign; the others show ON when their value is
            // positive. A dimmer at 40 shows 40%, while a type without a unit at 40 shows ON.
            if (model.functype == Sensor.Dimmer || model.functype == Sensor.Curtain || model.functype == 30 || model.functype == Sensor.ColorDimmer) {
                unit_str = "%";
            }

            if (pval > 0 && pval <= 100) {
                if (unit_str.isEmpty()) {
                    val_text = "ON";
                } else {
                    val_text = String.format("%d", pval) + unit_str;
                }
                holder.layout_value.setBackgroundColor(ContextCompat.getColor(context, R.color.navy));
                // Replaces the navy just set, painting the badge in the bulb's colour from the
                // model's channel values, each expected in 0 to 255.
                if (model.functype == Sensor.ColorDimmer) {
                    holder.layout_value.setBackgroundColor(Color.rgb(model.R, model.G, model.B));
                }
            } else if (pval > 100) {
                val_text = "ON";
                holder.layout_value.setBackgroundColor(ContextCompat.getColor(context, R.color.navy));
            } else {
                val_text = "OFF";
                holder.layout_value.setBackgroundColor(ContextCompat.getColor(context, R.color.assign));
            }
        }
        // Set before the offline check, so that check can replace it.
        holder.device_value.setText(val_text);

        if (model.isLowBattery) {
            holder.battery.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the row's layout the same whether or not the marker
            // shows.
            holder.battery.setVisibility(View.INVISIBLE);
        }
        // Offline check. It runs after the value text is set so it can override it. A heartbeat
        // string that does not match the pattern or is null counts as no heartbeat.
        try {
            if (model.lastbeattime != null) {
                SimpleDateFormat syncFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                // Latest heartbeat among all entries sharing this device's uid
                Long lastTime = 0L;
                // If no entry in Global.deviceList has this uid, lastTime stays 0 and the row shows
                // OFFLINE.
                for (Map.Entry<String, DeviceModel> entry : Global.deviceList.entrySet()) {
                    DeviceModel entryDevice = entry.getValue();
                    // Several entries in the map can carry the same uid, and all of them are
                    // considered.
                    if (entryDevice.uid == model.uid) {
                        // The parsed heartbeat string and the UTC timestamp are compared and the
                        // later one is used, so a parsed beat older than lastbeattime_utc yields
                        // the UTC value.
                        Long date = entryDevice.lastBeat(syncFormat);
                        if (entryDevice.lastbeattime_utc > date) {
                            date = entryDevice.lastbeattime_utc;
                        }
                        if (date > lastTime) {
                            lastTime = date;
                        }
                    }
                }
                // No heartbeat for six hours
                if (System.currentTimeMillis() - lastTime > 21600000L) {
                    // Smoke sensors keep their status text and colour even when no heartbeat has
                    // arrived.
                    if (model.functype != Sensor.Smoke) {
                        holder.device_value.setText("OFFLINE");
                        holder.layout_value.setBackgroundColor(ContextCompat.getColor(context, R.color.assign));
                   }
                }
            }
        } catch (Exception e) {
            // On failure the row keeps the value text and colour set above, so the device does not
            // appear offline.
            e.printStackTrace();
        }
        // The flag is cleared after rendering, so the next bind shows the idle state; the log line
        // records each update that reached the screen.
        if (model.updated) {
            Log.d("DeviceStatusUpdated", "Sensor: " + model.title + " : " + model.uid);
            model.updated = false;
        }
    }

    /**
     * Tints the icon navy, then after two seconds restores white and refreshes every row. The
     * timer is created on the UI thread, inside runOnUiThread, so onFinish runs there too.
     * onFinish does not check holder.model, so by then the tint reset applies to whatever row the
     * holder shows.
     */
    private void lightBackground(final DeviceModel model, final ViewHolder holder) {
        holder.device_icon.setColorFilter(ContextCompat.getColor(context, R.color.navy));

        // Runs 2000 ms in total with 1000 ms ticks; the ticks do nothing, and only the finish
        // matters.
        new CountDownTimer(2000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                holder.device_icon.setColorFilter(ContextCompat.getColor(context, R.color.white));
                // Redraws all rows, which reruns updateStatus with the updated flag already
                // cleared.
                notifyDataSetChanged();
            }
        }.start();
    }

    /**
     * Cached view references for one row, stored in the row's tag; model tracks the device last
     * bound to it.
     */
    private class ViewHolder {
        public ImageView device_icon;
        public TextView device_name;
        public TextView device_desc;
        public TextView device_value;
        public RelativeLayout layout_value;
        public LinearLayout layout_left;
        public ImageView battery;
        public DeviceModel model;
    }
}
