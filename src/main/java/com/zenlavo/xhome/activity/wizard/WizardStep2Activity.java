/*
 * Runs the second wizard screen, where the user puts the gateway into include or exclude mode and
 * then picks a newly added device to go on to WizardStep3Activity. A search goes dialog, then
 * SetSecurity, then startSearch. There a 5 s timer sends includeDevice, include_listener shows a
 * 30 s countdown, getEvents polls the gateway every 3 s, and a re-posted runnable ends the search
 * after 30 s. An exclude sends excludeDevice at once and polls the same way. getevent_listener
 * reacts to include or remove events, and an include fetches the device through getDev_listener,
 * which fills the list. The flags, includeTimer and both handlers are shared by all these paths,
 * and stopSearch and stopExclude each cancel the timer and the pending poll.
 */
package com.zenlavo.xhome.activity.wizard;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenlavo.xhome.R;
import com.zenlavo.xhome.activity.BaseDrawerActivity;
import com.zenlavo.xhome.adapters.ConnectDeviceAdapter;
import com.zenlavo.xhome.interfaces.ListItemClickListener;
import com.zenlavo.xhome.models.DeviceModel;
import com.zenlavo.xhome.models.EventLogger;
import com.zenlavo.xhome.models.EventModel;
import com.zenlavo.xhome.models.Sensor;
import com.zenlavo.xhome.models.Smart_EventCodeModel;
import com.zenlavo.xhome.services.DeviceEventsService;
import com.zenlavo.xhome.services.ENUM;
import com.zenlavo.xhome.services.HttpServiceManager;
import com.zenlavo.xhome.services.ServiceListener;
import com.zenlavo.xhome.utils.Constants;
import com.zenlavo.xhome.utils.Global;
import com.zenlavo.xhome.widgets.SimpleDialog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class WizardStep2Activity extends BaseDrawerActivity {
	RelativeLayout layout_countdown;
	LinearLayout layout_list;
	Button btn_search, btn_exclude;
	ImageView image_countdown;
	TextView text_countdown;
	ListView device_list;
	
	ConnectDeviceAdapter device_adapter;
	/**
	 * Filled by getDev_listener and cleared when a search or exclude starts; it is the list handed
	 * to device_adapter in bindViews, so the screen shows changes after notifyDataSetChanged.
	 */
	ArrayList<DeviceModel> devices = new ArrayList<DeviceModel>();
	/**
	 * Set when a search or exclude is put in motion and cleared by a stop or a failed request; the
	 * two buttons read them to choose between start and stop.
	 */
	Boolean isSearching = false, isExcluding = false;
	/**
	 * Holds whichever timer is current: first the 5 s delay before includeDevice, then the 30 s
	 * countdown that include_listener or exclude_listener stores here, which is why both stop
	 * methods cancel it.
	 */
	CountDownTimer includeTimer;
	HttpServiceManager serviceManager;
	SecurityListener securityListener;
	NonSecurityListener nonSecurityListener;
	
	/**
	 * handler_include carries the search runnable and its 30 s re-post, and handler_event carries
	 * the 3 s event poll; both are created with the activity, so their runnables run on the main
	 * thread.
	 */
	final Handler handler_include = new Handler();
	final Handler handler_event = new Handler();
	
	SimpleDialog security_dialog;
	
	/**
	 * Leaving the screen ends any running search or exclude, which also aborts the gateway
	 * operation and stops the polling.
	 */
	@Override
	public void onPause() {
		super.onPause();
		if (isSearching)
			stopSearch();
		
		if (isExcluding)
			stopExclude();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		getLayoutInflater().inflate(R.layout.activity_wizard_step2, contentLayout);
		
		// bindViews must run before initListeners, because initListeners sets the item listener on
		// the device_adapter that bindViews creates.
		bindViews();
		initContent();
		initListeners();
	}
	
	public void bindViews() {
		image_countdown = findViewById(R.id.image_countdown);
		layout_countdown = findViewById(R.id.layout_countdown);
		layout_list = findViewById(R.id.layout_list);
		
		btn_search = findViewById(R.id.btn_search);
		btn_exclude = findViewById(R.id.btn_exclude);
		text_countdown = findViewById(R.id.text_countdown);
		device_list = findViewById(R.id.device_list);
		
		device_adapter = new ConnectDeviceAdapter(this, devices);
		device_list.setAdapter(device_adapter);
	}
	
	public void initContent() {
		image_countdown.setColorFilter(Color.parseColor("#e86924"));
	}
	
	public void initListeners() {
		serviceManager = HttpServiceManager.getInstance();
		securityListener = new SecurityListener();
		nonSecurityListener = new NonSecurityListener();
		
		// When idle, a press first asks for the security mode; the search only starts once
		// SetSecurity succeeds.
		btn_search.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				if (!isSearching)
					securityModeDialog();
				else
					stopSearch();
			}
		});
		
		btn_exclude.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				if (!isExcluding)
					startExclude();
				else
					stopExclude();
			}
		});
		
		// A tapped device ends any running operation before its DeviceModel is handed to the next
		// step through Global.current_device.
		device_adapter.setOnItemClickListener(new ListItemClickListener() {
			
			@Override
			public void onListItemClickListener(String title, int position) {
				if (isSearching)
					stopSearch();
				
				if (isExcluding)
					stopExclude();
				
				Global.current_device = devices.get(position);
				Intent intent = new Intent(WizardStep2Activity.this, WizardStep3Activity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.slide_in1, R.anim.slide_out1);
			}
		});
	}
	
	/**
	 * The posted runnable runs twice: the first run finds isSearching false and starts the search,
	 * and the run re-posted 30 s later finds it true and calls stopSearch, unless a stop has
	 * already removed it from handler_include.
	 */
	private void startSearch() {
		layout_list.setVisibility(View.GONE);
		if (devices.size() > 0) {
			devices.clear();
		}
		
		handler_include.post(new Runnable() {
			
			@Override
			public void run() {
				if (isSearching) {
					stopSearch();
				}
				else {
					// A running exclude is aborted first, and the main thread then blocks 500 ms
					// before the include steps begin.
					if (isExcluding) {
						stopExclude();
						try {
							Thread.sleep(500);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					
					isSearching = true;
					btn_search.setText("Setting mode...");
					
					// The include request goes out 5 s after the mode is set. This timer is kept
					// in includeTimer, so a stop in these 5 s cancels it.
					includeTimer = new CountDownTimer(5000, 1000) {
						
						@Override
						public void onTick(long millisUntilFinished) {
							
						}
						
						@Override
						public void onFinish() {
							serviceManager.includeDevice(Global.gateway_uid, include_listener);
						}
					}.start();
					
					// Re-posting this same runnable makes its next run take the stopSearch branch,
					// so the limit is 30 s from here, including the 5 s delay.
					handler_include.postDelayed(this, 30000);
				}
			}
		});
	}
	
	/**
	 * Clearing both handlers drops the pending 30 s stop and the event poll. The gateway is told
	 * to abort and its security mode is set back to 0, with no listener, so neither result is
	 * checked.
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
	 * Unlike a search there is no security dialog and no delay: excludeDevice goes out at once,
	 * after any running search is stopped and the thread has slept 500 ms.
	 */
	private void startExclude() {
		layout_list.setVisibility(View.GONE);
		if (devices.size() > 0) {
			devices.clear();
		}
		
		if (isExcluding) {
			stopExclude();
		}
		else {
			if (isSearching) {
				stopSearch();
				try {
					Thread.sleep(500);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			btn_exclude.setText("Excluding");
			isExcluding = true;
	
			serviceManager.excludeDevice(Global.gateway_uid, exclude_listener);
		}
	}
	
	/**
	 * This leaves handler_include and the security mode alone; only the countdown, the flag, the
	 * event poll and the gateway operation are reset.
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
	
	/**
	 * Polls at once and then every 3 s, passing DeviceEventsService.currentSeq, which
	 * getevent_listener advances; the loop lasts until a stop method clears handler_event.
	 */
	private void getEvents() {
		handler_event.post(new Runnable() {
			
			@Override
			public void run() {
				Log.e("dean", "DeviceEventsService.currentSeq: " + DeviceEventsService.currentSeq);
				serviceManager.getEvents(Global.gateway_uid, DeviceEventsService.currentSeq, getevent_listener);
				handler_event.postDelayed(this, 3000);
			} 
		});
	}
	
	/**
	 * Once the gateway accepts include mode, the button turns into a stop button. A 30 s countdown
	 * replaces the finished 5 s timer in includeTimer, and getEvents begins polling; it is called
	 * off the runOnUiThread block because it only posts to handler_event.
	 */
	ServiceListener include_listener = new ServiceListener() {
		@Override
		public void OnSuccess(Object result, ENUM.SERVICE_TYPE type) {
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					btn_search.setText(getResources().getString(R.string.stop_searching));
					Toast.makeText(WizardStep2Activity.this, "Pleas press TMP button underside of the device 3 times to include device..", Toast.LENGTH_LONG).show();
					layout_countdown.setVisibility(View.VISIBLE);
					includeTimer = new CountDownTimer(30000, 1000){

						@Override
						public void onTick(long millisUntilFinished) {
							// Whole seconds rounded down, e.g. 29400 ms left shows "29".
							text_countdown.setText(String.valueOf(millisUntilFinished / 1000));
						}

						@Override
						public void onFinish() {}
					   }.start();
				}
			});
			getEvents();
		}

		@Override
		public void OnFailed(ENUM.SERVICE_TYPE type) {
			// Only the flag and the pending auto-stop are reset; no DoAbort is sent.
			isSearching = false;
			// The search is over, so its 30 s auto-stop must not start a new one.
			handler_include.removeCallbacksAndMessages(null);

			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					btn_search.setText("Including Failed.");
					Toast.makeText(WizardStep2Activity.this, "Please Check Connection to Gateway. Including failed.", Toast.LENGTH_LONG).show();
				}
			});
		}
	};
	
	/**
	 * Mirrors include_listener, but with no 30 s auto-stop: the exclude lasts until a remove
	 * event, a button press, a device tap or onPause.
	 */
	ServiceListener exclude_listener = new ServiceListener() {
		
		@Override
		public void OnSuccess(Object result, ENUM.SERVICE_TYPE type) {
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					btn_exclude.setText("Stop Excluding");
					Toast.makeText(WizardStep2Activity.this, "Pleas press TMP button underside of the device 3 times to exclude device..", Toast.LENGTH_LONG).show();
					layout_countdown.setVisibility(View.VISIBLE);
					includeTimer = new CountDownTimer(30000, 1000){

						@Override
						public void onTick(long millisUntilFinished) {
							text_countdown.setText(String.valueOf(millisUntilFinished / 1000));
						}

						@Override
						public void onFinish() {}
					   }.start();
				}
			});
			getEvents();
		}
		
		@Override
		public void OnFailed(ENUM.SERVICE_TYPE type) {
			// Clearing the flag lets the next press start a fresh exclude.
			isExcluding = false;

			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					btn_exclude.setText("Excluding Failed");
					Toast.makeText(WizardStep2Activity.this, "Please Check Connection to Gateway.", Toast.LENGTH_LONG).show();
				}
			});
		}
	};
	
	/**
	 * Any respcode other than 100 drops the whole batch without moving currentSeq. A parse or cast
	 * exception is printed, and the remaining events of the batch are skipped.
	 */
	ServiceListener getevent_listener = new ServiceListener() {

		@Override
		public void OnSuccess(Object result, ENUM.SERVICE_TYPE type) {
			String result_str = (String)result;
			Log.e("dean", "result: " + result_str);
			JSONObject event_object;
			try {
				event_object = new JSONObject(result_str);
				JSONObject control = event_object.getJSONObject("control");
				int control_result = control.getInt("respcode");
				if (control_result != 100)
					return;
				
	            JSONArray events = event_object.getJSONArray("event");
	            for (int i = 0; i < events.length(); i++) {
	            	JSONObject obj = events.getJSONObject(i);
	            	EventModel event = new EventModel(obj);
	            	// stopSearch also clears handler_event, so polling ends, yet the rest of this
	            	// batch is still processed; the new device is then fetched by its uid.
	            	if (event.get_code() == Smart_EventCodeModel.IncludedIntoNetwork) {						// Some New Device was Added
	            		int new_device_id = event.get_uid();
	            		stopSearch();
	    				layout_countdown.setVisibility(View.GONE);
	    				layout_list.setVisibility(View.VISIBLE);
	            		serviceManager.getDevice(new_device_id, getDev_listener);
	            	}
	            	// The exclude is ended on the UI thread.
	            	if (event.get_code() == Smart_EventCodeModel.RemovedFromNetwork) {						// Some Device was Removed
	               		layout_countdown.setVisibility(View.INVISIBLE);
	               		runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								Toast.makeText(WizardStep2Activity.this, "Device excluded", Toast.LENGTH_SHORT).show();
								stopExclude();
							}
						});
	            	}
	            	
	            	// Afterwards update current seq id
	            	if (DeviceEventsService.currentSeq < event.get_seq()) {
	            		// Keeps the highest seq seen, e.g. events 41, 43, 42 leave 43, so an
	            		// out-of-order batch never moves it back.
	            		DeviceEventsService.currentSeq = event.get_seq();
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
	
	/**
	 * Builds one DeviceModel for each channel whose functype is above 0, adds it to devices and
	 * Global.deviceList, then refreshes the list on the UI thread.
	 */
	ServiceListener getDev_listener = new ServiceListener() {
		
		@Override
		public void OnSuccess(Object result, ENUM.SERVICE_TYPE type) {
			JSONArray device_array, channel_array;
			JSONObject device_object, channel_object;
			try {
				String result_str = (String)result;
				Log.e("dean", "result: " + result_str);
				
				JSONObject device_json = new JSONObject(result_str);
				device_array = device_json.getJSONArray("device");
				for (int i = 0; i < device_array.length(); i++) {
		            device_object = device_array.getJSONObject(i);
		            String code = device_object.getString("code");
		            // A device with this code ends the whole parse at once: later devices are
		            // skipped and the adapter is not notified, though models added before it stay
		            // in devices.
		            if (code.equals("00000000")) {
		            	return;
		            }
		            int uid = device_object.getInt("uid");
		            int battery = device_object.getInt("battery");
		            channel_array = device_object.getJSONArray("channel");
		            for(int j = 0; j < channel_array.length(); j++) {
		                channel_object = channel_array.getJSONObject(j);
		                int functype = channel_object.getInt("functype");
		                int chid = channel_object.getInt("chid");
		                if (functype > 0) {
		                    DeviceModel device = new DeviceModel();
		                    device.uid = uid;
		                    device.chid = chid;
		                    device.functype = functype;
		                    device.title = channel_object.getString("name");
		                    device.ctrltype = channel_object.getInt("ctrltype");
		                    device.basicvalue = channel_object.getInt("basicvalue");
		                    device.sensorunit = channel_object.getInt("sensorunit");
		                    device.sensorvalue = channel_object.getInt("sensorvalue");
		                    device.battery = battery;
		                    device.lastbeattime = channel_object.getString("lastbeattime");
		                    // Optional in the reply; when it is absent the model keeps its default
		                    // value.
		                    if (channel_object.has("lastbeattime_utc"))
		                    	device.lastbeattime_utc = channel_object.getLong("lastbeattime_utc");
		                    
		                    device.desc = "";
		                    device.scenedesc = "";
		                    
		                    // ic_light is the starting value and is kept for Dimmer and 30, whose
		                    // case only breaks; any functype not listed gets ic_sensor.
		                    int icon = R.drawable.ic_light;
							switch (functype) {
							case Sensor.Temperature:
							case Sensor.Illumination:
							case Sensor.Humidity:			// Thermometer
								icon = R.drawable.ic_temperature_sensor;
								break;
							case Sensor.DoorWindow:			// Door Alarm
								icon = R.drawable.ic_doorwindow_sensor;
								break;
							case Sensor.PIR:			// Surveillance
								icon = R.drawable.ic_motion_sensor;
								break;
							case Sensor.Smoke:
							case Sensor.CO:
							case Sensor.CO2:			// Smoke
								icon = R.drawable.ic_smoke_sensor;
								break;
							case Sensor.Flood:			// Water detector
								icon = R.drawable.ic_flood_sensor;
								break;
							case Sensor.Glass:			// Glass Alarm
								icon = R.drawable.ic_glassbreak_sensor;
								break;
							case Sensor.MeterSwitch:			// Lamp
							case Sensor.Switch:			
							case Sensor.Remote:
							case Sensor.SmartButton:
								icon = R.drawable.ic_switch;
								break;
							case Sensor.Dimmer:
							case 30:			// Bell
								break;
							case Sensor.Siren:			// Siren
								icon = R.drawable.ic_sirene;
								break;
							case Sensor.Curtain:			// Curtain
								icon = R.drawable.ic_curtain;
								break;
							case Sensor.DoorLock:			// Door Lock
								icon = R.drawable.ic_locks;
								break;
							case Sensor.ThermostatFan:
							case Sensor.ThermostatMode:
							case Sensor.ThermostatTemperature:			// Radiator
								icon = R.drawable.ic_thermostat;
								break;
							default:
								icon = R.drawable.ic_sensor;
								break;
							}
							device.icon = icon;
							// Joins gateway, device, channel and function ids, e.g. gateway 5, uid
							// 12, chid 1, functype 3 gives "5_12_1_3".
							device.logger = new EventLogger(WizardStep2Activity.this, Global.gateway_uid + "_" + device.uid + "_" + device.chid + "_" + device.functype);
		                    devices.add(device);
		                    
		                    // Same ids joined by dots without functype, e.g. "5.12.1" for the
		                    // example above.
		                    String dev_id = String.format("%d.%d.%d", Global.gateway_uid, device.uid, device.chid);
		                    Global.deviceList.put(dev_id, device);
		                }
		            }
		        }
				
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						Log.e("dean", "devices.size(): " +devices.size());
						device_adapter.notifyDataSetChanged();
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		@Override
		public void OnFailed(ENUM.SERVICE_TYPE type) {}
	};
	
	/**
	 * A new dialog is built each time. OK sends security mode 0 and cancel sends 1, and either way
	 * the search starts through security_mode_listener.
	 */
	private void securityModeDialog() {
		security_dialog = new SimpleDialog(this, Constants.INCLUDE_SECURITY, "");
		security_dialog.showDialog();
		security_dialog.setListener(securityListener);
		security_dialog.setCancelListener(nonSecurityListener);
	}
	
	/**
	 * Handles the dialog's cancel button, which still starts a search but with security mode 1;
	 * value is not used.
	 */
	class NonSecurityListener implements SimpleDialog.Cancellistener {

		@Override
		public void onCancelButtonPressed(int value) {
			serviceManager.SetSecurity(Global.gateway_uid, 1, security_mode_listener);
		}
	}
	
	/**
	 * Handles the OK button, starting the search with security mode 0; value is not used.
	 */
	class SecurityListener implements SimpleDialog.Simplelistener {

		@Override
		public void onOkButtonPressed(int value) {
			serviceManager.SetSecurity(Global.gateway_uid, 0, security_mode_listener);
		}
	}
	
	/**
	 * Only success starts the search; a failure changes nothing, so the button keeps its label and
	 * the search can be tried again.
	 */
	ServiceListener security_mode_listener = new ServiceListener() {
		
		@Override
		public void OnSuccess(Object result, ENUM.SERVICE_TYPE type) {
			startSearch();
		}
		
		@Override
		public void OnFailed(ENUM.SERVICE_TYPE type) {
			
		}
	};
}
