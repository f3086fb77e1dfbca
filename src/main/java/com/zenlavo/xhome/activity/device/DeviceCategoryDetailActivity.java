/*
 * Lists the devices of one category and lets the user control them. The category comes from the
 * intent extra "category"; its title is matched against string resources to pick a comma-separated
 * list of type codes, which filters Global.deviceList into the shared devices list shown by the
 * adapter. A "Set" tap first checks the device's heartbeat, then picks an action by functype: a
 * direct toggle, one of several dialogs, or a local unit switch. Dialog listeners store the target
 * in device_value (or red/green/blue) and send it through HttpServiceManager. The success
 * callbacks read selected_device again, copy the value into the row and the global map, refresh
 * the list and dismiss the progress dialog.
 */
package com.zenlavo.xhome.activity.device;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenlavo.xhome.R;
import com.zenlavo.xhome.activity.common.RoomShowActivity;
import com.zenlavo.xhome.adapters.ManageDeviceAdapter;
import com.zenlavo.xhome.interfaces.ListItemClickListener;
import com.zenlavo.xhome.models.DeviceCategoryModel;
import com.zenlavo.xhome.models.DeviceModel;
import com.zenlavo.xhome.models.Sensor;
import com.zenlavo.xhome.services.DeviceEventsService;
import com.zenlavo.xhome.services.ENUM;
import com.zenlavo.xhome.services.HttpServiceManager;
import com.zenlavo.xhome.services.ServiceListener;
import com.zenlavo.xhome.utils.Global;
import com.zenlavo.xhome.utils.Utils;
import com.zenlavo.xhome.widgets.ColorDimmerDialog;
import com.zenlavo.xhome.widgets.ExpandableHeightListView;
import com.zenlavo.xhome.widgets.SirenToneDialog;
import com.zenlavo.xhome.widgets.SliderDialog;
import com.zenlavo.xhome.widgets.ThermostatFanModeDialog;
import com.zenlavo.xhome.widgets.ThermostatTempDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Map;

public class DeviceCategoryDetailActivity extends AppCompatActivity {

	/**
	 * Read once from the intent in onCreate; its title picks the type filter in updateDevices and
	 * its image, icon and title fill the header.
	 */
	DeviceCategoryModel detail_category;

	ImageView category_image, category_icon;
	TextView category_title;
	ExpandableHeightListView device_list;

	ManageDeviceAdapter device_adapter;

	SliderDialog slider_dialog;
	SliderListener slider_listener;
	SirenToneDialog sirenToneDialog;
	SirenToneListener sirenToneListener;
	ColorDimmerDialog colorDimmerDialog;
	ColorDimmerListener colorDimmerListener;

	ThermostatFanModeDialog fanmode_dialog;
	FanModeListener fanmode_listener;
	ThermostatTempDialog temp_dialog;
	TempListener temp_listener;

	ProgressDialog progressDialog;
	HttpServiceManager serviceManager;

	/**
	 * Index into devices of the row last tapped with "Set". Every control callback reads
	 * devices.get(selected_device) when the response arrives, not when the request is made.
	 */
	int selected_device;
	/**
	 * Last value sent to a device. The success listeners copy it into the model, so it must be set
	 * before each request.
	 */
	int device_value;
	/**
	 * Request codes for startActivityForResult; both lead to the same refresh in onActivityResult.
	 */
	final int ROOM_SHOW = 101, EDIT_DEVICE = 102;


	/**
	 * Filtered subset of Global.deviceList. The adapter keeps this same list instance, so
	 * updateDevices clears and refills it in place and then notifies the adapter.
	 */
	ArrayList<DeviceModel> devices = new ArrayList<>();

	DeviceEventsService service;
	/**
	 * Bound in onResume and unbound in onPause. Event subscription starts only once the binder
	 * arrives, which can be after onResume has returned.
	 */
	private ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceConnected( ComponentName name, IBinder binder )
		{
			service = ( ( DeviceEventsService.EventsBinder )binder ).getService( DeviceCategoryDetailActivity.this );
			subscribeForEvents();
		}

		@Override
		public void onServiceDisconnected( ComponentName name )
		{
		}
	};

	/**
	 * Requires service to be set, so it is called only from onServiceConnected. On a data update
	 * it rebuilds the adapter, listeners and filtered list on the UI thread.
	 */
	private void subscribeForEvents() {
		 service.subscribeForEvents( new DeviceEventsService.EventsListener() {
			public void onEventAvailable( final String e ) {
				runOnUiThread( new Runnable() {
					@Override
					public void run() {

					}
				} );
			}

			public void onDataUpdate() {
				runOnUiThread( new Runnable() {
					@Override
					public void run() {
						initContent();
						initListeners();
						updateDevices();
					}
				} );
			}
		} );
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_devicecategory_detail);

		// Must be set before initContent and updateDevices, which dereference detail_category.
		detail_category = (DeviceCategoryModel)(getIntent().getSerializableExtra("category"));

		bindViews();
		initContent();
		initListeners();
		updateDevices();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Pairs with the subscription made in onServiceConnected after bindService in onResume;
		// the service may not be connected yet.
		if ( service != null ) service.unsubscribeEvents();
		unbindService( connection );
	}

	@Override
	public void onResume() {
		super.onResume();
		Intent intent = new Intent( this, DeviceEventsService.class );
		// BIND_AUTO_CREATE starts the service if needed. The list is refreshed here so changes
		// made while paused show up without waiting for an event.
		bindService( intent, connection, BIND_AUTO_CREATE );

		updateDevices();
	}

	private void bindViews() {
		category_image = findViewById(R.id.category_image);
		category_icon = findViewById(R.id.category_icon);
		category_title = findViewById(R.id.category_title);
		device_list = findViewById(R.id.device_list);
	}

	/**
	 * Builds a new adapter over the shared devices list each time it runs, including after each
	 * service data update.
	 */
	private void initContent() {
		category_title.setText(detail_category.title);
		category_image.setImageResource(detail_category.image);
		category_icon.setImageResource(detail_category.icon);

		device_adapter = new ManageDeviceAdapter(this, devices);

		device_list.setAdapter(device_adapter);
		device_list.setExpanded(true);
	}

	/**
	 * Recreates all dialog listeners and reattaches click handlers to the current adapter. It must
	 * run after initContent, because it registers on device_adapter.
	 */
	private void initListeners() {
		serviceManager = HttpServiceManager.getInstance();
		slider_listener = new SliderListener();
		sirenToneListener = new SirenToneListener();
		fanmode_listener = new FanModeListener();
		temp_listener = new TempListener();
		colorDimmerListener = new ColorDimmerListener();

		device_adapter.setOnItemClickListener(new ListItemClickListener() {
			@Override
			public void onListItemClickListener(String type, final int position) {
				// Only the "Set" and "Assign" click types are handled; any other type does
				// nothing.
				if ( type.equals( "Set" )) {
					selected_device = position;
					DeviceModel device = devices.get(position);
					try {
						// refuse control when the latest heartbeat of the device is older than six hours
						if ( device.lastbeattime != null ) {
							SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
							// Starts at 0, so if no map entry shares the uid, the gap to now is
							// huge and the device is treated as offline.
							Long last_beat_utc = 0L;
							for ( Map.Entry<String, DeviceModel> entry : Global.deviceList.entrySet() ) {
								DeviceModel channel = entry.getValue();
								if ( channel.uid == device.uid ) {
									// A missing or unreadable text time counts as no heartbeat.
									Long beat = channel.lastBeat(formatter);
									// Takes the newer of the parsed text time and the numeric UTC
									// time for each channel, then keeps the maximum over all
									// channels with the same uid.
									if (  channel.lastbeattime_utc > beat ) beat = channel.lastbeattime_utc;
									if ( beat > last_beat_utc ) {
										last_beat_utc = beat;
									}
								}
							}
							long cur = System.currentTimeMillis();
							// 6 * 3600 * 1000 = 21,600,000 ms. A last beat 7 hours ago gives
							// 25,200,000 ms, so the control is refused, unless the device is a
							// smoke sensor. A null lastbeattime skips the check entirely.
							if ( cur - last_beat_utc > 6 * 3600 * 1000 && device.functype != Sensor.Smoke ) {
								Toast.makeText( DeviceCategoryDetailActivity.this, "Device offline", Toast.LENGTH_SHORT ).show();
								return;
							}
						}
					} catch (Exception e) {
						// Any exception during the heartbeat check is only logged, and the click
						// continues to the control step as if the device were online.
						e.printStackTrace();
					}
					// The type ranges 11–21 and 27–29 below are the same codes the sensors filter
					// uses, so those rows get no control action.
					if ( device.functype == Sensor.Temperature) {
						ChangeTemperatureUnit(device);
					} else if (
						( device.functype >= 11 && device.functype <= 21 ) || ( device.functype >= 27 && device.functype <= 29 )
					) {
						// sensors have no control action
					} else if ( device.functype == Sensor.Dimmer || device.functype == 30 || device.functype == Sensor.Curtain) {
						// For these dimmer-like types, ctrltype 23 sends a plain on/off toggle
						// instead of opening the slider.
						if ( device.ctrltype == 23 ) {
							onoffSwitch(true);
						} else {
							showSliderDialog(device.functype == Sensor.Curtain);
						}
					} else if ( device.functype == Sensor.MeterSwitch || device.functype == Sensor.Switch || device.functype == Sensor.DoorLock ) {
						onoffSwitch(true);
					} else if ( device.functype == Sensor.Siren ) {
						showSirenToneDialog();
					} else if ( device.functype == Sensor.ThermostatFan ) {
						showFanModeDialog(true);
					} else if ( device.functype == Sensor.ThermostatMode ) {
						showFanModeDialog(false);
					} else if ( device.functype == Sensor.ThermostatTemperature ) {
						showTempDialog();
					} else if ( device.functype == Sensor.ColorDimmer ) {
						showColorDimmerDialog();
					}
				} else if ( type.equals( "Assign" )) {
					Intent intent = new Intent(DeviceCategoryDetailActivity.this, RoomShowActivity.class);
					// The device is handed to RoomShowActivity through Global.assigning_device;
					// the list is rebuilt only if that activity returns RESULT_OK.
					Global.assigning_device = devices.get(position);
					startActivityForResult(intent, ROOM_SHOW);
					overridePendingTransition(R.anim.slide_in1, R.anim.slide_out1);
				}
			}
		});

		device_list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				Global.current_device = devices.get(position);
				Intent intent = new Intent(DeviceCategoryDetailActivity.this, DeviceAssignActivity.class);
				startActivityForResult(intent, EDIT_DEVICE);
				overridePendingTransition(R.anim.slide_in1, R.anim.slide_out1);
				// Returning false reports the long press as not consumed.
				return false;
			}
		});
	}

	/**
	 * sensorvalue is held in tenths of a degree. For example, 215 is passed as 21.5 to the
	 * converter, and the result is multiplied by 10 and truncated by the int cast. Only the local
	 * model and the display change; no request is sent.
	 */
	private void ChangeTemperatureUnit(DeviceModel device) {
		if (device.sensorunit == Sensor.Celsius) {
			device.sensorvalue =  (int)(Utils.convertCelciusToFahrenheit( device.sensorvalue/10.0f ) * 10.0f);
		} else {
			device.sensorvalue =  (int)(Utils.convertFahrenheitToCelcius( device.sensorvalue/10.0f ) * 10.0f);
		}
		device.sensorunit = device.sensorunit == Sensor.Celsius ? Sensor.Fahrenheit : Sensor.Celsius;
		device_adapter.notifyDataSetChanged();
	}

	/**
	 * Clears first, so an empty global map or an unknown category title leaves the list empty.
	 * Those early returns skip notifyDataSetChanged, so the adapter is not told about the
	 * clearing.
	 */
	private void updateDevices() {
		if ( devices.size() > 0 ) devices.clear();
		if ( Global.deviceList.size() <= 0 ) return;
		String types = "";
		// Category is matched by its display title against localized string resources, so the
		// title in the intent extra must equal one of these strings exactly.
		if ( detail_category.title.equals( getResources().getString(R.string.sensors_title) )) {
			types = "11,12,13,14,15,16,17,18,19,20,21,27,28,29";
		} else  if ( detail_category.title.equals( getResources().getString(R.string.switch_title) ) ) {
			types = "22,23";
		}  else  if ( detail_category.title.equals( getResources().getString(R.string.sirene_title) ) ) {
			types = "25";
		} else  if ( detail_category.title.equals( getResources().getString(R.string.lights_title) ) ) {
			types = "24,30,41";
		} else  if ( detail_category.title.equals( getResources().getString(R.string.curtain_title) ) ) {
			types = "26";
		} else  if ( detail_category.title.equals( getResources().getString(R.string.locks_title) ) ) {
			types = "31";
		} else  if ( detail_category.title.equals( getResources().getString(R.string.thermostat_title) ) ) {
			types = "32,33,34";
		}
		if ( types.isEmpty() ) return;

		for ( Map.Entry<String, DeviceModel> entry : Global.deviceList.entrySet() ) {
			DeviceModel device = entry.getValue();
			// inTypes decides membership from the comma-separated code list. Rows appear in the
			// map's iteration order.
			if ( device.inTypes( types ) ) devices.add( device );
		}
		device_adapter.notifyDataSetChanged();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or failed child activities leave the list as it was.
		if (resultCode != RESULT_OK)
			return;
		switch(requestCode) {
			case ROOM_SHOW:
			case EDIT_DEVICE:
				updateDevices();
				break;
		}
	}

	/**
	 * Toggles the selected device. If basicvalue is 0 it sends 255 (callers always pass true),
	 * otherwise it sends 0. For example, basicvalue 255 sends 0 and basicvalue 0 sends 255.
	 */
	private void onoffSwitch(boolean onclick) {
		Log.e("dean", "onoffSwitch");
		int state = (onclick ? 255 : 1);
		DeviceModel device = devices.get(selected_device);

		device_value = (device.basicvalue == 0 ? state : 0);
		progressDialog = ProgressDialog.show( DeviceCategoryDetailActivity.this, "", "Updating State..." );
		serviceManager.controlSwitch( device.uid, device.chid, device_value, control_listener );
	}

	private void showSliderDialog(boolean curtain) {
		// The dialog starts at the device's current basicvalue; the curtain flag is passed through
		// to SliderDialog.
		slider_dialog = new SliderDialog( DeviceCategoryDetailActivity.this, devices.get( selected_device ).basicvalue, curtain );
		slider_dialog.showDialog();
		slider_dialog.setListener( slider_listener );
	}

	private void showSirenToneDialog() {
		sirenToneDialog = new SirenToneDialog( DeviceCategoryDetailActivity.this, devices.get( selected_device ).basicvalue );
		sirenToneDialog.showDialog();
		sirenToneDialog.setListener( sirenToneListener );
	}

	private void showColorDimmerDialog() {
		DeviceModel device = devices.get(selected_device);
		colorDimmerDialog = new ColorDimmerDialog( DeviceCategoryDetailActivity.this, device.basicvalue, device );
		colorDimmerDialog.showDialog();
		colorDimmerDialog.setListener( colorDimmerListener );
	}

	private void showFanModeDialog(boolean fan) {
		// Starts from sensorvalue rather than basicvalue; fan selects fan or mode editing, and
		// FanModeListener gets the choice back as isFan.
		fanmode_dialog = new ThermostatFanModeDialog( DeviceCategoryDetailActivity.this, devices.get( selected_device ).sensorvalue, fan );
		fanmode_dialog.showDialog();
		fanmode_dialog.setListener( fanmode_listener );
	}

	private void showTempDialog() {
		DeviceModel device = devices.get(selected_device);
		temp_dialog = new ThermostatTempDialog( DeviceCategoryDetailActivity.this, device.sensorvalue, device.sensorunit );
		temp_dialog.showDialog();
		temp_dialog.setListener( temp_listener );
	}

	/**
	 * Last step of the temperature chain. It resets tempChanged on success or failure and stores
	 * the target in sensorvalue of both the row and the map entry.
	 */
	ServiceListener control_temp = new ServiceListener() {
		@Override
		public void OnSuccess( Object response, ENUM.SERVICE_TYPE s_type ) {
			tempChanged = false;
			DeviceModel device = devices.get( selected_device );
			device.sensorvalue = device_value;
			// Map keys have the form gateway.uid.chid. The entry is updated only if that key
			// exists.
			String key = String.format("%d.%d.%d", Global.gateway_uid, device.uid, device.chid);
			if (Global.deviceList.containsKey(key)) {
				Global.deviceList.get(key).sensorvalue = device_value;
			}
			device_adapter.notifyDataSetChanged();
			dismissProgress();
		}
		@Override
		public void OnFailed(ENUM.SERVICE_TYPE s_type) {
			tempChanged = false;
			dismissProgress();
			Toast.makeText( DeviceCategoryDetailActivity.this, "Control Failed", Toast.LENGTH_LONG).show();
		}
	};
	/**
	 * Set by TempListener so that the mode request's success goes on to send the temperature
	 * instead of finishing.
	 */
	boolean tempChanged = false;
	/**
	 * Shared by fan, mode and the first step of a temperature change. With tempChanged false it
	 * stores device_value as sensorvalue and finishes. Otherwise it sends the temperature held in
	 * device_value and leaves the progress dialog up for control_temp.
	 */
	ServiceListener control_fanmode = new ServiceListener() {
		@Override
		public void OnSuccess( Object response, ENUM.SERVICE_TYPE s_type ) {
			DeviceModel device = devices.get( selected_device );
			if ( !tempChanged ) {
				device.sensorvalue = device_value;
				String key = String.format("%d.%d.%d", Global.gateway_uid, device.uid, device.chid);
				if (Global.deviceList.containsKey(key)) {
					Global.deviceList.get(key).sensorvalue = device_value;
				}
				device_adapter.notifyDataSetChanged();
				dismissProgress();
			} else {
				serviceManager.controlThermostatTemperature( device.uid, device_value, device.sensorunit, control_temp );
			}
		}
		@Override
		public void OnFailed( ENUM.SERVICE_TYPE s_type ) {
			tempChanged = false;
			dismissProgress();
			Toast.makeText( DeviceCategoryDetailActivity.this, "Control Failed", Toast.LENGTH_LONG).show();
		}
	};
	/**
	 * Handles switch, slider, siren and dimmer-level requests by writing device_value into
	 * basicvalue.
	 */
	ServiceListener control_listener = new ServiceListener() {
		@Override
		public void OnSuccess( Object response, ENUM.SERVICE_TYPE s_type ) {
			DeviceModel device = devices.get( selected_device );
			device.basicvalue = device_value;
			String key = String.format("%d.%d.%d", Global.gateway_uid, device.uid, device.chid);
			if (Global.deviceList.containsKey(key)) {
				Global.deviceList.get(key).basicvalue = device_value;
			}
			device_adapter.notifyDataSetChanged();
			dismissProgress();
		}
		@Override
		public void OnFailed( ENUM.SERVICE_TYPE s_type ) {
			dismissProgress();
			Toast.makeText( DeviceCategoryDetailActivity.this, "Control Failed", Toast.LENGTH_LONG).show();
		}
	};

	/**
	 * Writes the red, green and blue values that were sent, read from the fields set just before
	 * the request.
	 */
	ServiceListener color_set_listener = new ServiceListener() {
		@Override
		public void OnSuccess( Object response, ENUM.SERVICE_TYPE s_type ) {
			DeviceModel device = devices.get( selected_device );
			device.R = red;
			device.G = green;
			device.B = blue;
			String key = String.format("%d.%d.%d", Global.gateway_uid, device.uid, device.chid);
			if ( Global.deviceList.containsKey( key )) {
				Global.deviceList.get(key).R = red;
				Global.deviceList.get(key).G = green;
				Global.deviceList.get(key).B = blue;
			}
			device_adapter.notifyDataSetChanged();
			dismissProgress();
		}
		@Override
		public void OnFailed(ENUM.SERVICE_TYPE s_type ) {
			dismissProgress();
			Toast.makeText( DeviceCategoryDetailActivity.this, "Control Failed", Toast.LENGTH_LONG).show();
		}
	};

	int red, green, blue;


	/**
	 * Sends two requests at once: the level through control_listener and the color through
	 * color_set_listener. Each one dismisses the same progress dialog when it responds.
	 */
	class ColorDimmerListener implements ColorDimmerDialog.ColorDimmerListener {
		@Override
		public void onOkButtonPressed(int level, int r, int g, int b) {
			DeviceModel device = devices.get(selected_device);
			device_value = level;
			progressDialog = ProgressDialog.show( DeviceCategoryDetailActivity.this, "", "Updating State..." );
			serviceManager.controlSwitch( device.uid, device.chid, device_value, control_listener );
			red = r;
			green = g;
			blue = b;
			serviceManager.switchColorSet( device.uid, red, green, blue, color_set_listener );
		}
	}

	class SliderListener implements SliderDialog.SliderListener {
		@Override
		public void onOkButtonPressed(int level) {
			DeviceModel device = devices.get(selected_device);
			device_value = level;
			progressDialog = ProgressDialog.show( DeviceCategoryDetailActivity.this, "", "Updating State..." );
			serviceManager.controlSwitch( device.uid, device.chid, device_value, control_listener );
		}
	}

	class SirenToneListener implements SirenToneDialog.SirenToneListener {
		@Override
		public void onOkButtonPressed(int level) {
			DeviceModel device = devices.get(selected_device);
			device_value = level;
			progressDialog = ProgressDialog.show( DeviceCategoryDetailActivity.this, "", "Updating State..." );
			serviceManager.controlSwitch( device.uid, device.chid, device_value, control_listener );
		}
	}

	/**
	 * The value goes to the fan or the mode command, depending on which dialog produced it.
	 */
	class FanModeListener implements ThermostatFanModeDialog.FanModeListener {
		@Override
		public void onOkButtonPressed(boolean isFan, int value) {
			DeviceModel device = devices.get( selected_device );
			device_value = value;
			progressDialog = ProgressDialog.show( DeviceCategoryDetailActivity.this, "", "Updating State..." );
			if ( isFan ) serviceManager.controlThermostatFan( device.uid, device_value, control_fanmode );
			else serviceManager.controlThermostatMode( device.uid, device_value, control_fanmode );
		}
	}

	/**
	 * Changes temperature in two requests: it first resends the current thermostat mode, then
	 * control_fanmode sends the temperature once that succeeds.
	 */
	class TempListener implements ThermostatTempDialog.TempListener {
		@Override
		public void onOkButtonPressed(int value) {
			tempChanged = true;
			DeviceModel device = devices.get( selected_device );
			device_value = value;
			// Looks up the same device's channel 33 under the gateway.uid.chid key and reuses its
			// sensorvalue as the mode; if that entry is absent, 3 is sent.
			String key = String.format("%d.%d.%d", Global.gateway_uid, device.uid, 33);
			int mode = 3;
			if (Global.deviceList.containsKey(key)) {
				mode = Global.deviceList.get(key).sensorvalue;
			}
			progressDialog = ProgressDialog.show( DeviceCategoryDetailActivity.this, "", "Updating State..." );
			serviceManager.controlThermostatMode( device.uid, mode, control_fanmode );
		}
	}

	/**
	 * Posts to the UI thread so any callback can call it. It checks isShowing, so a second call,
	 * as after a color-dimmer change, does nothing.
	 */
	private void dismissProgress() {
		runOnUiThread( new Runnable() {
			@Override
			public void run() {
				if ( progressDialog != null && progressDialog.isShowing() )
					progressDialog.dismiss();
			}
		} );
	}
}
