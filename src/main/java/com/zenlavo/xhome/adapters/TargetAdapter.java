/*
 * Shows a list of target entries as device rows, each with an icon, name, description and a value
 * box whose text and background colour reflect state. getView builds a key from the global gateway
 * id and the target's device and channel ids, looks the device up in the global device map and
 * fills the name fields from it. It then calls updateStatus, which picks text and colour by the
 * device's function type. Switch-like types read the target's stored value, while sensor types
 * read the device model's own readings.
 */
package com.zenlavo.xhome.adapters;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenlavo.xhome.R;
import com.zenlavo.xhome.models.DeviceModel;
import com.zenlavo.xhome.models.Sensor;
import com.zenlavo.xhome.models.TargetModel;
import com.zenlavo.xhome.utils.Global;

import java.util.ArrayList;

public class TargetAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<TargetModel> list;

    public TargetAdapter(Context context, ArrayList<TargetModel> list) {
        this.context = context;
        this.list = list;
    }

    @Override
    public int getCount() {
        return this.list.size();
    }

    @Override
    public Object getItem(int i) {
        return this.list.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    /**
     * Caches one row's child views; it is stored in the row's tag.
     */
    private class ViewHolder {
        public ImageView device_icon;
        public TextView device_name;
        public TextView device_desc;
        public TextView device_value;
        public RelativeLayout layout_value;

    }
    @Override
    public View getView(int i, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        // With no row to recycle, item_device is inflated and its holder stored in the tag;
        // otherwise the holder is read back.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.item_device, null);

            viewHolder = new ViewHolder();
            viewHolder.device_icon = convertView.findViewById(R.id.device_icon);
            viewHolder.device_name = convertView.findViewById(R.id.device_name);
            viewHolder.device_desc = convertView.findViewById(R.id.device_desc);
            viewHolder.device_value = convertView.findViewById(R.id.device_value);
            viewHolder.layout_value = convertView.findViewById(R.id.layout_value);
            convertView.setTag(viewHolder);
        }
        else {
            viewHolder = (ViewHolder)convertView.getTag();
        }

        TargetModel targetModel = this.list.get(i);
        // Joins the gateway, device and channel ids with dots, e.g. gateway 1, device 12, channel
        // 0 give "1.12.0"; it must match how the global device map is keyed.
        String key = String.format("%d.%d.%d", Global.gateway_uid, targetModel.dev_uid, targetModel.ch_id);
        // With no matching device the row is returned blank, so a recycled view shows nothing of
        // the target it showed before.
        if(Global.deviceList.containsKey(key) == false) {
            viewHolder.device_icon.setImageDrawable(null);
            viewHolder.device_name.setText("");
            viewHolder.device_desc.setText("");
            viewHolder.device_value.setText("");
            return convertView;
        }

        DeviceModel model = Global.deviceList.get(key);

        viewHolder.device_icon.setImageResource(model.icon);
        viewHolder.device_name.setText(model.title);
        viewHolder.device_desc.setText(model.desc.isEmpty()? "Not Assigned" : model.desc);
        updateStatus(model, targetModel, viewHolder);
        return convertView;
    }

    /**
     * Writes one row's value text and background. The text starts as "OFF", so a branch that sets
     * no text shows "OFF". Each branch chooses navy for an active state and the assign colour for
     * an idle one.
     */
    private void updateStatus(DeviceModel model, TargetModel targetModel, ViewHolder holder) {
        String strvalue = "OFF";
        // The layout's navy, kept by the types that set no colour (27, 28, 29), so a recycled row
        // does not keep the previous row's colour.
        holder.layout_value.setBackgroundColor(ContextCompat.getColor(context, R.color.navy));

        // Alarm-like sensors show only whether the device model's updated flag is set. Set gives
        // "Triggered" on navy; clear keeps "OFF" on the assign colour.
        if (model.functype == Sensor.PIR || model.functype == Sensor.Smoke || model.functype == Sensor.Flood || model.functype == Sensor.GPIO || model.functype == Sensor.CO || model.functype == Sensor.Glass){
            if (model.updated == true) {
                strvalue = "Triggered";
                holder.layout_value.setBackgroundColor(ContextCompat.getColor(context, R.color.navy));
            }
            else {
                holder.layout_value.setBackgroundColor(ContextCompat.getColor(context, R.color.assign));
            }
        }
        else if(model.functype == Sensor.Illumination) {
            // Reads the device's own reading, not the target value: 45 shows "45%" on navy, 0
            // shows "0%" on the assign colour.
            int value = model.sensorvalue;

            strvalue = value + "%";

            if(value > 0) {
                holder.layout_value.setBackgroundColor(ContextCompat.getColor(context, R.color.navy));
            }
            else {
                holder.layout_value.setBackgroundColor(ContextCompat.getColor(context, R.color.assign));
            }
        }
        else if(model.functype == Sensor.Curtain) {
            // Clamps the device model's basicvalue to 99 in place. The text comes from the target
            // value but the colour from basicvalue, so target 60 with basicvalue 0 shows "60%" on
            // the assign colour.
            if(model.basicvalue > 99) model.basicvalue = 99;
            strvalue = String.format("%d", targetModel.value) + "%";

            if (model.basicvalue > 0) {
                holder.layout_value.setBackgroundColor(ContextCompat.getColor(context, R.color.navy));
            }
            else
            {
                holder.layout_value.setBackgroundColor(ContextCompat.getColor(context, R.color.assign));
            }
        }
        else if(model.functype == Sensor.Remote) {
            // Shows the reported button number, e.g. sensorvalue 3 gives "Button 3".
            strvalue = "Button " + model.sensorvalue;
        }
        else if(model.functype == Sensor.Siren) {
            // Zero means "Mute"; any other value is shown as a bare number, e.g. 2 gives "2" on
            // navy.
            int value = targetModel.value;

            if (value == 0) {
                strvalue = "Mute";
                holder.layout_value.setBackgroundColor(ContextCompat.getColor(context, R.color.assign));
            }
            else
            {
                strvalue = String.valueOf(value);
                holder.layout_value.setBackgroundColor(ContextCompat.getColor(context, R.color.navy));
            }
        }
        else if(model.functype == Sensor.DoorLock) {
            // Any value up to 99 counts as unlocked, so 0 shows "UnLocked" and 255 shows "Locked".
            if(targetModel.value <= 99) {
                strvalue = "UnLocked";
                holder.layout_value.setBackgroundColor(ContextCompat.getColor(context, R.color.navy));
            }
            else
            {
                strvalue = "Locked";
                holder.layout_value.setBackgroundColor(ContextCompat.getColor(context, R.color.assign));
            }
        }
        else if(model.functype == Sensor.MeterSwitch) {
            // Any positive target value counts as on.
            if( targetModel.value > 0) {
                strvalue = "ON";
                holder.layout_value.setBackgroundColor(ContextCompat.getColor(context, R.color.navy));
            }
            else
            {
                strvalue = "OFF";
                holder.layout_value.setBackgroundColor(ContextCompat.getColor(context, R.color.assign));
            }
        }
        else if(model.functype == Sensor.Switch) {
            if( targetModel.value > 0) {
                strvalue = "ON";
                holder.layout_value.setBackgroundColor(ContextCompat.getColor(context, R.color.navy));
            }
            else
            {
                strvalue = "OFF";
                holder.layout_value.setBackgroundColor(ContextCompat.getColor(context, R.color.assign));
            }
        }
        else if(model.functype == Sensor.DoorWindow) {
            // Only a basicvalue of exactly 255 is open; any other value, such as 0 or 99, shows
            // "Close".
            if(model.basicvalue == 255) {
                strvalue = "Open";
                holder.layout_value.setBackgroundColor(ContextCompat.getColor(context, R.color.navy));
            }
            else {
                strvalue = "Close";
                holder.layout_value.setBackgroundColor(ContextCompat.getColor(context, R.color.assign));
            }
        }
        else if(model.functype == Sensor.SmartButton) {
            // Shows the raw basicvalue as text, e.g. 2 gives "2".
            strvalue = String.valueOf(model.basicvalue);
        }
        else if(model.functype == Sensor.MeterSensor) {
            // Shows the reading unscaled with a " w" suffix, e.g. 1200 gives "1200 w".
            strvalue = model.sensorvalue + " w";
        }
        else if((model.functype >= Sensor.Temperature && model.functype <= Sensor.Glass)     //Sensor
            ||(model.functype >= Sensor.Remote && model.functype <= Sensor.MeterSensor)) {
            double value = model.sensorvalue;
            String unitstr = "";
            // Celsius, Fahrenheit and watt readings are divided by 10, while voltage, unit 8 and
            // kWh readings are divided by 100. Percentage, lux and current are used as they come.
            // An unmatched unit leaves the value unscaled with no unit text.
            switch (model.sensorunit) {
                case Sensor.Celsius:
                    value *= 0.1;
                    unitstr = context.getResources().getString(R.string.celsius);
                    break;
                case Sensor.Fahrenheit:
                    value *= 0.1;
                    unitstr = context.getResources().getString(R.string.fahrenheit);
                    break;
                case Sensor.Percentage:
                    unitstr = "%";
                    break;
                case Sensor.Lux:
                    unitstr = "lx";
                    break;
                case Sensor.Watt:
                    value *= 0.1;
                    unitstr = "W";
                    break;
                case Sensor.Voltage:
                    value *= 0.01;
                    unitstr = "V";
                    break;
                case Sensor.Current:
                    unitstr = "mA";
                    break;
                case 8:
                    value *= 0.01;
                    unitstr = "%";
                    break;
                case Sensor.Kilowatt:
                    value *= 0.01;
                    unitstr = "kWh";
                    break;
            }

            // Only values in (0, 100] are printed, with two decimals: Celsius 235 becomes 23.5 and
            // shows "23.50" plus the unit. Larger values show "ON", e.g. voltage 23000 becomes
            // 230.0. Zero or below, such as Celsius -50, shows "OFF".
            if (value > 0 && value <= 100) {
                strvalue = unitstr.isEmpty() ? "ON" : String.format("%.2f", value) + unitstr;
                holder.layout_value.setBackgroundColor(ContextCompat.getColor(context, R.color.navy));
            }
            else if(value > 100) {
                strvalue = "ON";
                holder.layout_value.setBackgroundColor(ContextCompat.getColor(context, R.color.navy));
            }
            else {
                strvalue = "OFF";
                holder.layout_value.setBackgroundColor(ContextCompat.getColor(context, R.color.assign));
            }
        }
        else if(model.functype == Sensor.ThermostatFan) {
            int value = targetModel.value;

            // Values outside 0 to 4 leave the text at "OFF", while any positive value still gets
            // the navy background.
            switch(value) {
                case 0: strvalue = "OFF"; break;
                case 1: strvalue = "Auto/Auto Low"; break;
                case 2: strvalue = "Low"; break;
                case 3: strvalue = "Auto High"; break;
                case 4: strvalue = "High"; break;
            }

            if( value > 0) {
                holder.layout_value.setBackgroundColor(ContextCompat.getColor(context, R.color.navy));
            }
            else
            {
                holder.layout_value.setBackgroundColor(ContextCompat.getColor(context, R.color.assign));
            }
        }
        else if(model.functype == Sensor.ThermostatMode) {
            int value = targetModel.value;

            // As for the fan: values outside 0 to 3 keep the text "OFF", yet any positive value
            // gets navy.
            switch(value) {
                case 0: strvalue = "OFF"; break;
                case 1: strvalue = "Heating"; break;
                case 2: strvalue = "Cooling"; break;
                case 3: strvalue = "Auto"; break;
            }

            if( value > 0) {
                holder.layout_value.setBackgroundColor(ContextCompat.getColor(context, R.color.navy));
            }
            else
            {
                holder.layout_value.setBackgroundColor(ContextCompat.getColor(context, R.color.assign));
            }
        }
        else if(model.functype == Sensor.ThermostatTemperature) {
            // The set point comes from the target value, scaled by 0.1 for Celsius or Fahrenheit.
            // For example, 215 shows "21.50" plus the Celsius unit; any other unit shows the value
            // unscaled with no unit text.
            double value = targetModel.value;
            String unitstr = "";

            switch (model.sensorunit) {
                case Sensor.Celsius:
                    value *= 0.1;
                    unitstr = context.getResources().getString(R.string.celsius);
                    break;
                case Sensor.Fahrenheit:
                    value *= 0.1;
                    unitstr = context.getResources().getString(R.string.fahrenheit);
                    break;
            }

            if(value > 0) {
                strvalue = String.format("%.2f", value) + unitstr;
                holder.layout_value.setBackgroundColor(ContextCompat.getColor(context, R.color.navy));
            }
            else
            {
                strvalue = "OFF";
                holder.layout_value.setBackgroundColor(ContextCompat.getColor(context, R.color.assign));
            }
        }
        else {
            // Treats every other type as a level: it clamps the device's basicvalue to 99 in
            // place, reads the target value, and gives dimmer-like types a percent sign.
            if (model.basicvalue > 99) model.basicvalue = 99;
            int value = targetModel.value;
            String unitstr = "";
            if (model.functype == Sensor.Dimmer
                || model.functype == Sensor.Curtain
                || model.functype == 30
                || model.functype == Sensor.ColorDimmer) unitstr = "%";

            // A value of 1 to 100 shows e.g. "40%" for a dimmer, or "ON" for a type with no unit.
            // Above 100 shows "ON", and 0 or below shows "OFF".
            if (value > 0 && value <= 100) {
                strvalue = unitstr.isEmpty() ? "ON" : String.format("%d", value) + unitstr;
                holder.layout_value.setBackgroundColor(ContextCompat.getColor(context, R.color.navy));
                // A colour dimmer replaces the navy just set with its own RGB colour from the
                // device model.
                if( model.functype == Sensor.ColorDimmer) {
                    int color = Color.rgb(model.R, model.G, model.B);
                    holder.layout_value.setBackgroundColor(color);
                }
            }
            else if(value > 100) {
                strvalue = "ON";
                holder.layout_value.setBackgroundColor(ContextCompat.getColor(context, R.color.navy));
            }
            else {
                strvalue = "OFF";
                holder.layout_value.setBackgroundColor(ContextCompat.getColor(context, R.color.assign));
            }
        }

        // Every branch reaches this line, so the text always replaces what a recycled row showed.
        holder.device_value.setText(strvalue);
    }
}
