/*
 * Shows each device as a row with an icon, a name, its assignment, a coloured status box and a
 * low-battery marker. getView binds the row and sends Assign and Set taps to the
 * ListItemClickListener. updateStatus turns functype, basicvalue, sensorvalue and sensorunit into
 * the status text and colour, then marks the row OFFLINE using heartbeat times from
 * Global.deviceList. Each DeviceModel gets an update listener that runs updateStatus again and
 * then lightBackground. lightBackground tints the icon for two seconds and then calls
 * notifyDataSetChanged so every row rebinds. holder.model records which model a recycled row is
 * showing now.
 */
package com.zenlavo.xhome.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.CountDownTimer;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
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

public class ManageDeviceAdapter extends BaseAdapter {
	
	private Context context;
	/**
	 * Read on every getView; rows follow changes to this list after notifyDataSetChanged.
	 */
	private ArrayList<DeviceModel> list;
	private ListItemClickListener onClickCallback = null;

	public ManageDeviceAdapter(Context context, ArrayList<DeviceModel> list) {
		this.context = context;
		this.list = list;
	}

	public void setOnItemClickListener(ListItemClickListener callback){
		this.onClickCallback = callback;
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
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// The holder is final so the update listener registered below can capture it.
		final ViewHolder holder;
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.item_device_manage, null);
			holder = new ViewHolder();
			holder.device_name = convertView.findViewById(R.id.device_name);
			holder.device_desc = convertView.findViewById(R.id.device_desc);
			holder.device_icon = convertView.findViewById(R.id.device_icon);
			holder.test_layout = convertView.findViewById(R.id.test_layout);
			holder.assign_layout = convertView.findViewById(R.id.assign_layout);
			holder.device_value = convertView.findViewById(R.id.device_value);
			holder.layout_value = convertView.findViewById(R.id.layout_value);
			holder.assign_text = convertView.findViewById(R.id.assign_text);
			holder.battery = convertView.findViewById(R.id.low_battery);
			convertView.setTag(holder);
		} else
			holder = (ViewHolder) convertView.getTag();

        final DeviceModel model = list.get(position);
		// Rebinding a recycled row changes this field, so updates from the row's previous device
		// no longer match and are dropped.
		holder.model = model;
		holder.device_icon.setImageResource(model.icon);
		holder.device_name.setText(model.title);
		// An empty desc means the device has no assignment, and that same test chooses ASSIGN or
		// REASSIGN below; desc must not be null.
		holder.device_desc.setText(model.desc.isEmpty() ? "Not Assigned" : model.desc);
		if(list.get(position).desc.isEmpty())
			holder.assign_text.setText("ASSIGN");
		else
			holder.assign_text.setText("REASSIGN");
		// The one-argument TextView.setTextSize takes scaled pixels (sp).
		holder.assign_text.setTextSize(13);

		// Listeners are replaced on each bind so they capture this row's position.
		holder.assign_layout.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if(onClickCallback != null)
					onClickCallback.onListItemClickListener("Assign", position);
			}
		});

		holder.layout_value.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if(onClickCallback != null)
					onClickCallback.onListItemClickListener("Set", position);
			}
		});

		// The status is drawn at bind time, and drawn again whenever the model reports an update.
		updateStatus(model, holder);

		// Replaces the model's update listener on every bind, so an update repaints the row this
		// model is bound to now, unless the row has since been recycled for another device. The cast
		// needs context to be an Activity. runOnUiThread is needed because views may only be
		// touched on the UI thread.
		model.setOnUpdateListener(new DeviceModel.DeviceModelInterface() {
			@Override
			public void onUpdate() {
				((Activity) context).runOnUiThread(new Runnable(){
					public void run(){
						if(holder.model != model)
							return;
						updateStatus(model, holder);
						lightBackground(model, holder);
					}
				});
			}
		});

		return convertView;
	}

	/**
	 * The functype tests run in order and the first match wins, so a type matched by an earlier
	 * branch never reaches the range or default branches below; text starts as OFF.
	 */
	private void updateStatus(DeviceModel model, ViewHolder holder){
		String on_off = "OFF";
		// The layout's navy, kept by the types that set no colour (27, 28, 29), so a recycled row
		// does not keep the previous row's colour.
		holder.layout_value.setBackgroundColor(ContextCompat.getColor(context, R.color.navy));
		// For these alarm-style sensors, updated true shows Triggered on navy; otherwise the text
		// stays OFF on the assign colour.
		if (model.functype == Sensor.PIR || model.functype == Sensor.Smoke ||
				model.functype == Sensor.Flood || model.functype == Sensor.GPIO ||
				model.functype == Sensor.CO || model.functype == Sensor.Glass)
		{
			if(model.updated) {
				on_off = "Triggered";
				holder.layout_value.setBackgroundColor(ContextCompat.getColor(context, R.color.navy));
			}else
				holder.layout_value.setBackgroundColor(ContextCompat.getColor(context, R.color.assign));
		}
		else if(model.functype == Sensor.Illumination)
		{
			// The raw value shows as a percentage; for example, 45 shows 45% on navy, and 0 shows
			// 0% on the assign colour.
			int value = model.sensorvalue;
			on_off = value + "%";
			if(value > 0)
				holder.layout_value.setBackgroundColor(ContextCompat.getColor(context, R.color.navy));
			else
				holder.layout_value.setBackgroundColor(ContextCompat.getColor(context, R.color.assign));
		}
		else if(model.functype == Sensor.Curtain)
		{
			// The clamp is written into the model itself; for example, 255 becomes 99 and shows
			// 99%.
			if(model.basicvalue > 99)
				model.basicvalue = 99;
			on_off = String.format("%d", model.basicvalue) + "%";
			if(model.basicvalue > 0)
				holder.layout_value.setBackgroundColor(ContextCompat.getColor(context, R.color.navy));
			else
				holder.layout_value.setBackgroundColor(ContextCompat.getColor(context, R.color.assign));
		}
		else if(model.functype == Sensor.Remote)
			on_off = "Button " + model.sensorvalue;
		else if(model.functype == Sensor.Siren)
		{
			if(model.basicvalue == 255) {
				on_off = "Alarm on";
				holder.layout_value.setBackgroundColor(ContextCompat.getColor(context, R.color.navy));
			}
			else {
				on_off = "Alarm off";
				holder.layout_value.setBackgroundColor(ContextCompat.getColor(context, R.color.assign));
			}
		}
		else if(model.functype == Sensor.DoorLock){ // UnLocked
			// Any value up to 99 counts as unlocked; for example, 255 shows Locked.
			if(model.basicvalue <= 99) {
				on_off = "UnLocked";
				holder.layout_value.setBackgroundColor(ContextCompat.getColor(context, R.color.navy));
			}
			else {
				on_off = "Locked";
				holder.layout_value.setBackgroundColor(ContextCompat.getColor(context, R.color.assign));
			}
		}
		else if(model.functype == Sensor.MeterSwitch){ // meter
			if(model.basicvalue > 0) {
				// sensorvalue is read in tenths of a watt; for example, 1234 shows 123.4w, but
				// only while basicvalue is above 0.
				float w = (float) model.sensorvalue / 10;
				on_off = w + "w";
				holder.layout_value.setBackgroundColor(ContextCompat.getColor(context, R.color.navy));
			}
			else {
				on_off = "OFF";
				holder.layout_value.setBackgroundColor(ContextCompat.getColor(context, R.color.assign));
			}
		}
		else if(model.functype == Sensor.Switch)  // meter
		{
			if(model.basicvalue > 0) {
				on_off = "ON";
				holder.layout_value.setBackgroundColor(ContextCompat.getColor(context, R.color.navy));
			}
			else {
				on_off = "OFF";
				holder.layout_value.setBackgroundColor(ContextCompat.getColor(context, R.color.assign));
			}
		}
		else if(model.functype == Sensor.DoorWindow)   // binary sensor
		{
			if(model.basicvalue == 255) {
				on_off = "Open";
				holder.layout_value.setBackgroundColor(ContextCompat.getColor(context, R.color.navy));
			}
			else {
				on_off = "Close";
				holder.layout_value.setBackgroundColor(ContextCompat.getColor(context, R.color.assign));
			}
		}
		else if(model.functype == Sensor.SmartButton) // temperature
		{
			// The raw basicvalue is shown with no unit, on the default navy.
			on_off = String.valueOf(model.basicvalue);
		}
		else if(model.functype == Sensor.MeterSensor) // power
		{
			on_off = model.sensorvalue + " w";
		}
		else if(model.functype >= Sensor.Temperature && model.functype <= Sensor.Glass ||
				model.functype >= Sensor.Remote && model.functype <= Sensor.MeterSensor) // multi sensor
		{
			double s_value = model.sensorvalue;
			String s_value_str = "";
			// Some units are stored scaled; for example, Celsius 235 becomes 23.5. A unit not
			// listed leaves the value unscaled and the unit text empty.
			switch (model.sensorunit)
			{
				case Sensor.Celsius: // temp celcius
				{
					s_value *= 0.1;
					s_value_str = context.getResources().getString(R.string.celsius);
					break;
				}
				case Sensor.Fahrenheit: // temp fahrenheit
				{
					s_value *= 0.1;
					s_value_str = context.getResources().getString(R.string.fahrenheit);
					break;
				}
				case Sensor.Percentage: // relative humidity
					s_value_str = "%";
					break;
				case Sensor.Lux: // luminance
					s_value_str = "lx";
					break;
				case Sensor.Watt: // power
				{
					s_value *= 0.1;
					s_value_str = "W";
					break;
				}
				case Sensor.Voltage: // voltage
				{
					s_value *= 0.01;
					s_value_str = "V";
					break;
				}
				case Sensor.Current: // current
					s_value_str = "mA";
					break;
				case 8: // ultraviolet intensity
				{
					s_value *= 0.01;
					s_value_str = "%";
					break;
				}
				case Sensor.Kilowatt: // energy
				{
					s_value *= 0.01;
					s_value_str = "kWh";
					break;
				}
			}
			// Only a value in (0, 100] is printed; for example, 230 lux gives just ON, and a zero
			// or negative value gives OFF.
			if(s_value > 0 && s_value <= 100) {
				if(s_value_str.isEmpty())
					on_off = "ON";
				else
					on_off = String.format("%.2f", s_value) + s_value_str;
				holder.layout_value.setBackgroundColor(ContextCompat.getColor(context, R.color.navy));
			}
			else if(s_value > 100)
			{
				on_off = "ON";
				holder.layout_value.setBackgroundColor(ContextCompat.getColor(context, R.color.navy));
			}
			else {
				on_off = "OFF";
				holder.layout_value.setBackgroundColor(ContextCompat.getColor(context, R.color.assign));
			}
		}
		else if(model.functype == Sensor.DoorLock)	 // door lock
		{
			if(model.basicvalue == 255) {
				on_off = "Lock";
				holder.layout_value.setBackgroundColor(ContextCompat.getColor(context, R.color.navy));
			}else {
				on_off = "Unlock";
				holder.layout_value.setBackgroundColor(ContextCompat.getColor(context, R.color.assign));
			}
		}
		else if(model.functype == Sensor.ThermostatFan)	 // thermostat fun mode
		{
			int value = model.sensorvalue;
			// Maps the fan mode number to a label; a positive number turns the box navy.
			switch (value)
			{
				case 0:
				{
					on_off = "OFF";
					break;
				}
				case 1:	// Auto/Auto Low
				{
					on_off = "Auto/Auto Low";
					break;
				}
				case 2:	// Low
				{
					on_off = "Low";
					break;
				}
				case 3:	// Auto High
				{
					on_off = "Auto High";
					break;
				}
				case 4: // High
				{
					on_off = "High";
					break;
				}
			}
			if(value > 0)
				holder.layout_value.setBackgroundColor(ContextCompat.getColor(context, R.color.navy));
			else
				holder.layout_value.setBackgroundColor(ContextCompat.getColor(context, R.color.assign));
		}
		else if(model.functype == Sensor.ThermostatMode)	 // thermostat mode control
		{
			int value = model.sensorvalue;
			// Maps the mode number to a label; 0 gives OFF on the assign colour.
			switch (value)
			{
				case 0:
				{
					on_off = "OFF";
					break;
				}
				case 1:	// heating
				{
					on_off = "Heating";
					break;
				}
				case 2:	// cooling
				{
					on_off = "Cooling";
					break;
				}
				case 3:	// auto
				{
					on_off = "Auto";
					break;
				}
			}
			if(value > 0)
				holder.layout_value.setBackgroundColor(ContextCompat.getColor(context, R.color.navy));
			else
				holder.layout_value.setBackgroundColor(ContextCompat.getColor(context, R.color.assign));
		}
		else if(model.functype == Sensor.ThermostatTemperature){	 // thermostat setpoint
			double value = model.sensorvalue;
			String unit = "";
			// A Celsius reading of 215 becomes 21.50 plus the unit string; other units stay
			// unscaled with no unit.
			switch(model.sensorunit){
				case Sensor.Celsius:
					value *= 0.1;
					unit = context.getResources().getString(R.string.celsius);
					break;
				case Sensor.Fahrenheit:
					value *= 0.1;
					unit = context.getResources().getString(R.string.fahrenheit);
					break;
			}

			if(value > 0) {
				on_off = String.format("%.2f", value) + unit;
				holder.layout_value.setBackgroundColor(ContextCompat.getColor(context, R.color.navy));
			}
			else {
				on_off = "OFF";
				holder.layout_value.setBackgroundColor(ContextCompat.getColor(context, R.color.assign));
			}
		}
		else // dimmer
		{
			// Every other type ends here; the clamp is written into the model, so 255 is stored
			// and shown as 99.
			if(model.basicvalue > 99)
				model.basicvalue = 99;

			int value = model.basicvalue;
			String value_str = "";
			if (model.functype == Sensor.Dimmer || model.functype == Sensor.Curtain ||
					model.functype == 30 || model.functype == Sensor.ColorDimmer)
			{
				value_str = "%";
			}
			// For the percentage types, 50 shows 50%; other types show ON for any positive value.
			if(value > 0 && value <= 100) {
				if(value_str.isEmpty())
					on_off = "ON";
				else
					on_off = String.format("%d", value) + value_str;
				holder.layout_value.setBackgroundColor(ContextCompat.getColor(context, R.color.navy));
				// For a colour dimmer, the model's RGB colour replaces the navy.
				if(model.functype == Sensor.ColorDimmer) {
					int color = Color.rgb(model.R, model.G, model.B);
					holder.layout_value.setBackgroundColor(color);
				}
			}
			else if(value > 100)
			{
				on_off = "ON";
				holder.layout_value.setBackgroundColor(ContextCompat.getColor(context, R.color.navy));
			}
			else {
				on_off = "OFF";
				holder.layout_value.setBackgroundColor(ContextCompat.getColor(context, R.color.assign));
			}
		}

		// The text is set once after the branches; the online check below may still overwrite it
		// with OFFLINE.
		holder.device_value.setText(on_off);
		// INVISIBLE keeps the marker's space, so the layout does not shift when the battery state
		// changes.
		if(model.isLowBattery)
			holder.battery.setVisibility(View.VISIBLE);
		else
			holder.battery.setVisibility(View.INVISIBLE);

		// Online check. It takes the newest heartbeat across all Global.deviceList entries with
		// this uid, using the later of the parsed lastbeattime and lastbeattime_utc. 21600000 ms
		// is 6 hours, and functype 17 is exempt. A missing or unreadable heartbeat string counts
		// as no heartbeat.
		try {
			//***** check online status *****//
			if(model.lastbeattime != null){
				SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				// The newest heartbeat starts at 0, so a device with no heartbeat reads as silent
				// since the epoch and shows as offline.
				Long lastBeatMillis = Long.valueOf(0);
				for(Map.Entry<String, DeviceModel> item: Global.deviceList.entrySet())
				{
					DeviceModel entryDevice = item.getValue();
					if(entryDevice.uid == model.uid){
						Long time = entryDevice.lastBeat(formatter);
						if(entryDevice.lastbeattime_utc > time)
							time = entryDevice.lastbeattime_utc;
						if(time > lastBeatMillis)
							lastBeatMillis = time;
					}
				}
				// For example, with a newest heartbeat 7 hours old, the gap passes the limit and
				// the box shows OFFLINE on the assign colour.
				if(System.currentTimeMillis() - lastBeatMillis > 21600000L && model.functype != Sensor.Smoke){ // offline for more than 6 hours
					holder.device_value.setText("OFFLINE");
					holder.layout_value.setBackgroundColor(ContextCompat.getColor(context, R.color.assign));
				}
			}
		}catch (Exception e){
			// If the check throws, the row keeps the text and colour worked out above.
			e.printStackTrace();
		}
	}

	/**
	 * Tints the icon navy at once; after 2000 ms it turns it white and calls notifyDataSetChanged
	 * so every row rebinds. Each update starts its own timer, and onTick does nothing.
	 */
	private void lightBackground(DeviceModel model, final ViewHolder holder){
		holder.device_icon.setColorFilter(ContextCompat.getColor(context, R.color.navy));
		new CountDownTimer(2000, 1000) {

			public void onTick(long millisUntilFinished) {

			}

			public void onFinish() {
				holder.device_icon.setColorFilter(ContextCompat.getColor(context, R.color.white));
				notifyDataSetChanged();
			}
		}.start();
	}

	/**
	 * Besides the cached views, model records the device this row shows now, for the update
	 * listener's check.
	 */
	private class ViewHolder {
		public TextView device_name;
		public TextView device_desc;
		public ImageView device_icon;
		public RelativeLayout test_layout;
		public RelativeLayout assign_layout;
		public TextView assign_text;
		public ImageView battery;
		public TextView device_value;
		public RelativeLayout layout_value;
		public DeviceModel model;
	}
}
