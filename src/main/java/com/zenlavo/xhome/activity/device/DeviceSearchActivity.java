/*
 * Runs the gateway's include mode (search) and exclude mode for devices, and lists the devices
 * that were found. A search starts with a security dialog, and either answer sends SetSecurity; on
 * success startSearch waits 5 s, calls includeDevice, then shows a 30 s countdown and polls
 * gateway events every 3 s. An include event fetches the new device, whose channels become
 * DeviceModel entries in devices and Global.deviceList; an exclude event removes that device's
 * channels. The flags isSearching and isExcluding, the shared includeTimer and the two handlers
 * hold the mode state, and stopSearch and stopExclude reset it. Tapping a found channel opens the
 * assign screen, and the assigned one leaves the list on return.
 */
package com.zenlavo.xhome.activity.device;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenlavo.xhome.R;
import com.zenlavo.xhome.adapters.ConnectDeviceAdapter;
import com.zenlavo.xhome.interfaces.ListItemClickListener;
import com.zenlavo.xhome.models.DeviceModel;
import com.zenlavo.xhome.models.EventLogger;
import com.zenlavo.xhome.models.EventModel;
import com.zenlavo.xhome.models.Sensor;
import com.zenlavo.xhome.services.DeviceEventsService;
import com.zenlavo.xhome.services.ENUM;
import com.zenlavo.xhome.services.HttpServiceManager;
import com.zenlavo.xhome.services.ServiceListener;
import com.zenlavo.xhome.utils.Constants;
import com.zenlavo.xhome.utils.Global;
import com.zenlavo.xhome.widgets.SimpleDialog;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class DeviceSearchActivity extends AppCompatActivity {

	/**
	 * Holds the countdown display that the include and exclude success handlers show and the stop
	 * methods hide.
	 */
	RelativeLayout layout_countdown;
	ImageView image_countdown;
	TextView text_countdown;

	Button btn_search;
	Button btn_exclude;
	ListView device_list;
	ConnectDeviceAdapter device_adapter;
	
	/**
	 * Set true inside the startSearch runnable and set false by stopSearch or a failed include. It
	 * decides whether the search button starts or stops a search.
	 */
	boolean isSearching = false;
	boolean isExcluding = false;
	int lastevent_sq = 0;
	
	
	/**
	 * handler_include carries the startSearch runnable and its 30 s repost, and handler_event
	 * carries the 3 s event poll. Both are created on the main thread, so their runnables run
	 * there.
	 */
	final Handler handler_include = new Handler();
	final Handler handler_event = new Handler();
	
	/**
	 * Backs device_adapter. getDev_listener fills it, each new search or exclude clears it, and
	 * onActivityResult removes assigned entries.
	 */
	ArrayList<DeviceModel> devices = new ArrayList<DeviceModel>();
	
	private int ASSIGN_DEVICE = 101;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device_search);

		bindViews();
		initListeners();

	}


	@Override
	public void onPause() {
		super.onPause();
		if (isSearching) {
			stopSearch();
		}
		if(isExcluding){
			stopExclude();
		}
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The adapter is refreshed for this request code whatever the result code. The break after
		// remove ends the for-each at once, so the list is not iterated after it changed.
		if (requestCode == ASSIGN_DEVICE) {
			
			if (Global.assigned_device != null) {
				for (DeviceModel d : devices) {
					if (Global.assigned_device.isTheSameDevice(d)) {
						devices.remove(d);
						break;
					}
				}
			}
			
			device_adapter.notifyDataSetChanged();
		}
	}
	
	private void bindViews() {
		layout_countdown = findViewById(R.id.layout_countdown);
		image_countdown = findViewById(R.id.image_countdown);
		text_countdown = findViewById(R.id.text_countdown);
		btn_search = findViewById(R.id.btn_search);
		btn_exclude = findViewById(R.id.btn_exclude);
		device_list = findViewById(R.id.device_list);
		device_adapter = new ConnectDeviceAdapter(this, devices);
		device_list.setAdapter(device_adapter);
		
		image_countdown.setColorFilter(Color.parseColor("#e86924"));
	}

	HttpServiceManager serviceManager;

	/**
	 * serviceManager must be set here before any button can send a request. The two dialog
	 * listeners are created once and reused by every dialog.
	 */
	private void initListeners() {
		serviceManager = HttpServiceManager.getInstance();


		btn_search.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A new search does not start straight away: it first asks for the security mode
				// through the dialog.
				if (!isSearching) {
					setSecurityMode();
				} else {
					stopSearch();
				}
			}
		});


		btn_exclude.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (!isExcluding) {
					startExclude();
				} else {
					stopExclude();
				}
			}
		});
		
		
		device_adapter.setOnItemClickListener(new ListItemClickListener() {
			
			@Override
			public void onListItemClickListener(String type, int pos) {

				// Stopping a running search first clears its auto-stop and polling before the
				// assign screen opens.
				if (isSearching) {
					stopSearch();
				}

				// The assign screen reads the chosen channel from Global.current_device.
				Global.current_device = devices.get(pos);

				Intent intent_assign = new Intent(DeviceSearchActivity.this, DeviceAssignActivity.class);
				startActivityForResult(intent_assign, ASSIGN_DEVICE);
				
				overridePendingTransition(R.anim.slide_in1, R.anim.slide_out1);
			}
		});
		
		
		securityListener = new SecurityListener();
		nonSecurityListener = new NonSecurityListener();
	}
	
	SimpleDialog security_dialog;
	SecurityListener securityListener;
	NonSecurityListener nonSecurityListener;
	
	/**
	 * OK sends mode 0 and cancel sends mode 1. Both requests report to security_listener, whose
	 * success starts the search, so either answer leads to a search.
	 */
	class SecurityListener implements SimpleDialog.Simplelistener {

		@Override
		public void onOkButtonPressed(int type) {
			
			serviceManager.SetSecurity(Global.gateway_uid, 0, security_listener);
		}
		
	}
	
	class NonSecurityListener implements SimpleDialog.Cancellistener {

		@Override
		public void onCancelButtonPressed(int val) {
	
			serviceManager.SetSecurity(Global.gateway_uid, 1, security_listener);
		}
		
	}
	
	private void setSecurityMode() {

		security_dialog = new SimpleDialog(this, Constants.INCLUDE_SECURITY, "");
		security_dialog.showDialog();
		security_dialog.setListener(securityListener);
		security_dialog.setCancelListener(nonSecurityListener);
	}


	
	
	/**
	 * Hides the list and clears earlier results, then posts the runnable that switches between
	 * start and stop on its own 30 s repost.
	 */
	private void startSearch() {

		device_list.setVisibility(View.GONE);
		if (devices.size() > 0) {
			devices.clear();
		}

		// On the first run isSearching is false, so it starts the include sequence and reposts
		// itself for 30000 ms later. That second run sees isSearching true and stops the search
		// unless stopSearch or a failed include has already removed it.
		handler_include.post(new Runnable()
		{
			@Override
			public void run() {

				if (isSearching) {
					stopSearch();
				} else {
					// An active exclude is aborted first. The 500 ms sleep runs on the main
					// thread, so the screen is blocked during it.
					if(isExcluding){
						stopExclude();
						try {
							Thread.sleep(500);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					lastevent_sq = 0;
					
					isSearching = true;
					btn_search.setText("Setting mode...");

					// includeDevice is sent only when this 5000 ms timer finishes; the ticks do
					// nothing. It is held in includeTimer, so a stop in these 5 s cancels it.
					includeTimer = new CountDownTimer(5000, 1000) {
						public void onTick(long millisUntilFinished) {

						}

						public void onFinish() {
							serviceManager.includeDevice(Global.gateway_uid, include_listener);
						}
					};
					includeTimer.start();

					handler_include.postDelayed(this, 30000);
				}
			}
		});
	}


	/**
	 * Mirrors the search toggle: exclusion needs no dialog and no delay timer, and a running
	 * search is stopped first with the same 500 ms wait.
	 */
	private void startExclude() {
		device_list.setVisibility(View.GONE);
		if (devices.size() > 0) {
			devices.clear();
		}

		if (isExcluding) {
			stopExclude();
		} else {
			if(isSearching){
				stopSearch();
				try {
					Thread.sleep(500);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			btn_exclude.setText("Excluding");
			isExcluding = true;

			// The 30 s countdown and event polling start only when exclude_listener reports
			// success.
			serviceManager.excludeDevice(Global.gateway_uid, exclude_listener);

		}
	}

	/**
	 * Holds whichever timer is current: the 5 s pre-include timer, or the 30 s countdown started
	 * by include or exclude success. Both stop methods cancel it and set it to null.
	 */
	CountDownTimer includeTimer;

	/**
	 * Cancels the current timer and clears both handlers, which ends the auto-stop repost and
	 * event polling. It then sends an abort and SetSecurity mode 0 with no listener, so no result
	 * comes back.
	 */
	private void stopSearch() {
		if (includeTimer != null) {
			includeTimer.cancel();
			includeTimer = null;
		}

		layout_countdown.setVisibility(View.INVISIBLE);
		isSearching = false;
		btn_search.setText(getResources().getString(R.string.search_again));
		handler_include.removeCallbacksAndMessages(null);
		handler_event.removeCallbacksAndMessages(null);
		
		serviceManager.DoAbort(Global.gateway_uid, null);
		serviceManager.SetSecurity(Global.gateway_uid, 0, null);
	}

	/**
	 * Unlike stopSearch, this clears only the event poll and does not reset the security mode, so
	 * a search's pending auto-stop is left alone.
	 */
	private void stopExclude() {
		if (includeTimer != null) {
			includeTimer.cancel();
			includeTimer = null;
		}

		layout_countdown.setVisibility(View.INVISIBLE);
		isExcluding = false;
		btn_exclude.setText("Exclude");
		handler_event.removeCallbacksAndMessages(null);

		serviceManager.DoAbort(Global.gateway_uid, null);
	}
	
	ServiceListener include_listener = new ServiceListener() {

		// The UI work goes through runOnUiThread. Polling starts right after the include request
		// succeeds.
		@Override
		public void OnSuccess(Object obj, ENUM.SERVICE_TYPE type) {
			
			DeviceSearchActivity.this.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					btn_search.setText(getResources().getString(R.string.stop_searching));

					Toast.makeText(DeviceSearchActivity.this, "Pleas press TMP button underside of the device 3 times to include device..", Toast.LENGTH_LONG).show();

					layout_countdown.setVisibility(View.VISIBLE);
					// The countdown shows whole seconds by integer division: 29500 ms left
					// displays 29. Nothing happens when it finishes; the search ends through the
					// 30 s repost from startSearch.
					includeTimer = new CountDownTimer(30000, 1000) {
						public void onTick(long millisUntilFinished) {
							long val = millisUntilFinished / 1000;
							text_countdown.setText(String.valueOf(val));
						}

						public void onFinish() {

						}

					}.start();
				}
			});
			
			getEvents();
		}
		
		@Override
		public void OnFailed(ENUM.SERVICE_TYPE type) {
			// The flag is reset on the callback thread before the UI update is queued.
			isSearching = false;
			// The search is over, so its 30 s auto-stop must not start a new one.
			handler_include.removeCallbacksAndMessages(null);

			DeviceSearchActivity.this.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					btn_search.setText("Including Failed.");

					Toast.makeText(DeviceSearchActivity.this, "Please Check Connection to Gateway. Including failed.", Toast.LENGTH_LONG).show();
				}
			});
		}
	};

	/**
	 * exclude
	 */
	ServiceListener exclude_listener = new ServiceListener() {

		// Exclusion has no 30 s auto-stop: it ends on an exclude event, the stop button or
		// onPause. The countdown is display only.
		@Override
		public void OnSuccess(Object obj, ENUM.SERVICE_TYPE type) {

			DeviceSearchActivity.this.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					btn_exclude.setText("Stop Excluding");

					Toast.makeText(DeviceSearchActivity.this, "Pleas press TMP button underside of the device 3 times to exclude device..", Toast.LENGTH_LONG).show();

					layout_countdown.setVisibility(View.VISIBLE);
					includeTimer = new CountDownTimer(30000, 1000) {
						public void onTick(long millisUntilFinished) {
							long val = millisUntilFinished / 1000;
							text_countdown.setText(String.valueOf(val));
						}

						public void onFinish() {

						}

					}.start();
				}
			});

			getEvents();
		}

		@Override
		public void OnFailed(ENUM.SERVICE_TYPE type) {
			isExcluding = false;
			DeviceSearchActivity.this.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					btn_exclude.setText("Excluding Failed");

					Toast.makeText(DeviceSearchActivity.this, "Please Check Connection to Gateway.", Toast.LENGTH_LONG).show();
				}
			});
		}
	};
	
	/**
	 * Polls at once and then every 3000 ms until a stop method clears handler_event. Each request
	 * asks for events from DeviceEventsService.currentSeq.
	 */
	private void getEvents() {

		handler_event.post(new Runnable()
		{
			@Override
			public void run()
			{
				serviceManager.getEvents(Global.gateway_uid, DeviceEventsService.currentSeq, getevent_listener);
				handler_event.postDelayed( this, 3000);
			}
		});
	}
	
	ServiceListener getevent_listener = new ServiceListener() {

		@Override
		public void OnSuccess(Object obj, ENUM.SERVICE_TYPE type) {

			String response = (String)obj;
			Log.e("xhome_search", "result: " + response);
			try {
				JSONObject result = new JSONObject(response);
				
				JSONObject control_response = result.getJSONObject("control");
				if (control_response.getInt("respcode") == 100) {
					JSONArray event_array = result.getJSONArray("event");
					for (int i = 0; i < event_array.length(); i++) {
						JSONObject sub = event_array.getJSONObject(i);
						final EventModel event_model = new EventModel(sub);
						if (event_model.get_code() == 1002) { //included
							int include_uid = event_model.get_uid();
							stopSearch();
							device_list.setVisibility(View.VISIBLE);
							layout_countdown.setVisibility(View.GONE);
							serviceManager.getDevice(include_uid, getDev_listener);

						}

						if(event_model.get_code() == 1003) {//excluded
							DeviceSearchActivity.this.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(DeviceSearchActivity.this, "Device excluded", Toast.LENGTH_SHORT).show();
									// The excluded device's channels leave the lists.
									Iterator<DeviceModel> channels = Global.deviceList.values().iterator();
									// Removing through the iterator allows deletion while walking
									// values(). Every channel whose uid matches goes, since one
									// device has an entry per chid.
									while (channels.hasNext())
										if (channels.next().uid == event_model.get_uid())
											channels.remove();
									stopExclude();
									layout_countdown.setVisibility(View.GONE);
								}
							});
						}

						// Keeps the highest sequence seen: with currentSeq 10 and events 11 and
						// 12, it becomes 12, so the next poll continues from there.
						if(DeviceEventsService.currentSeq < event_model.get_seq())
							DeviceEventsService.currentSeq = event_model.get_seq();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		@Override
		public void OnFailed(ENUM.SERVICE_TYPE type) {
			
		}
	}; 
	
	ServiceListener security_listener = new ServiceListener() {
		
		@Override
		public void OnSuccess(Object obj, ENUM.SERVICE_TYPE type) {
			startSearch();
		}
		
		@Override
		public void OnFailed(ENUM.SERVICE_TYPE type) {
		}
	};
	
	ServiceListener getDev_listener = new ServiceListener() {

		@Override
		public void OnSuccess(Object obj, ENUM.SERVICE_TYPE type) {

			String response = (String) obj;
			try {
				JSONObject resp = new JSONObject(response);
				JSONArray dev_array = resp.getJSONArray("device");
				for (int i = 0; i < dev_array.length(); i++) { // device
					JSONObject sub = dev_array.getJSONObject(i);
					// "00000000" marks that no device was returned
					if (sub.getString("code").equals("00000000")) {
						return;
					}
					
					int node_uid = sub.getInt("uid");
					int node_battery = sub.getInt("battery");
					JSONArray channel_array = sub.getJSONArray("channel");
					
					for (int j = 0; j < channel_array.length(); j++) {
						JSONObject channel_sub = channel_array.getJSONObject(j);
						int functype = channel_sub.getInt("functype");
						int chid = channel_sub.getInt("chid");
						if (functype <= 0) {
							continue;
						}
						
						DeviceModel model = new DeviceModel();
						model.uid = node_uid;
						model.chid = chid;
						model.functype = functype;
						model.title = channel_sub.getString("name");
						model.ctrltype = channel_sub.getInt("ctrltype");
						model.basicvalue = channel_sub.getInt("basicvalue");
						model.sensorunit = channel_sub.getInt("sensorunit");
						model.sensorvalue = channel_sub.getInt("sensorvalue");
						model.battery = node_battery;
						
						model.lastbeattime = channel_sub.getString("lastbeattime");

						// lastbeattime_utc is read only when it is present; every other key read
						// here is required.
						if(channel_sub.has("lastbeattime_utc"))
							model.lastbeattime_utc = channel_sub.getLong("lastbeattime_utc");

						model.desc = "";
						model.scenedesc = "";

						//set icon with functype
						
						int icon_val = R.drawable.ic_light;

						// Any functype not listed gets the generic sensor icon. Only Dimmer and 30
						// keep the light icon set above.
						switch (functype) {
							case Sensor.Temperature:
							case Sensor.Illumination:
							case Sensor.Humidity:
								icon_val = R.drawable.ic_temperature_sensor;
								break;
							case Sensor.DoorWindow:
								icon_val = R.drawable.ic_doorwindow_sensor;
								break;
							case Sensor.PIR:
								icon_val = R.drawable.ic_motion_sensor;
								break;
							case Sensor.Smoke:
							case Sensor.CO:
							case Sensor.CO2:
								icon_val = R.drawable.ic_smoke_sensor;
								break;
							case Sensor.Flood:
								icon_val = R.drawable.ic_flood_sensor;
								break;
							case Sensor.Glass:
								icon_val = R.drawable.ic_glassbreak_sensor;
								break;
							case Sensor.MeterSwitch:
							case Sensor.Switch:
							case Sensor.Remote:
							case Sensor.SmartButton:
								icon_val = R.drawable.ic_switch;
								break;
							case Sensor.Dimmer:
							case 30:
								// keeps the light icon
								break;
							case Sensor.Siren:
								icon_val = R.drawable.ic_sirene;
								break;
							case Sensor.Curtain:
								icon_val = R.drawable.ic_curtain;
								break;
							case Sensor.DoorLock:
								icon_val = R.drawable.ic_locks;
								break;
							case Sensor.ThermostatFan:
							case Sensor.ThermostatMode:
							case Sensor.ThermostatTemperature:
								icon_val = R.drawable.ic_thermostat;
								break;
							default:
								icon_val = R.drawable.ic_sensor;
								break;
						}
						
						model.icon = icon_val;
						
						// Each channel gets its own logger, named gateway_uid, uid, chid and
						// functype joined by underscores.
						model.logger = 
								new EventLogger(DeviceSearchActivity.this, Global.gateway_uid+"_"+model.uid+"_"+model.chid+"_"+model.functype);
						devices.add(model);
						
						// The same model object goes into Global.deviceList under
						// gateway.uid.chid: gateway 5, uid 12 and chid 1 give "5.12.1", so the
						// same channel found again replaces its entry.
						String device_key = String.format("%d.%d.%d", Global.gateway_uid, model.uid, model.chid);
						Global.deviceList.put(device_key, model);
					}
				}
				
				DeviceSearchActivity.this.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						// The list is refreshed on the UI thread, after every channel in the
						// response has been added.
						device_adapter.notifyDataSetChanged();
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void OnFailed(ENUM.SERVICE_TYPE type) {

		}
	};
}
