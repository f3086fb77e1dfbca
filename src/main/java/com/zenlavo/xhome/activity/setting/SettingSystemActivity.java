/*
 * onCreate binds the views, wires the four buttons, fills the spinners from the values in Global,
 * then starts a read chain on the gateway. ntp_listener drives both the read chain and the Save
 * chain: each reply writes Global and starts the next request. The read chain ends by refilling
 * the spinners. Spinner positions index into the servers, synctimes and timezones lists, so these
 * lists must stay the adapters' data. Reboot, backup and restore wait for the dialog's OK, and
 * system_listener then shows a toast with the outcome.
 */
package com.zenlavo.xhome.activity.setting;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.zenlavo.xhome.R;
import com.zenlavo.xhome.services.ENUM.SERVICE_TYPE;
import com.zenlavo.xhome.services.HttpServiceManager;
import com.zenlavo.xhome.services.ServiceListener;
import com.zenlavo.xhome.utils.Constants;
import com.zenlavo.xhome.utils.Global;
import com.zenlavo.xhome.utils.NTP;
import com.zenlavo.xhome.widgets.SimpleDialog;

import java.util.ArrayList;

/**
 * Gateway system settings: the gateway version, its NTP server, sync time and time zone (read
 * from the gateway and set together with Save), and reboot, backup and restore, each confirmed
 * in its SimpleDialog.
 */
public class SettingSystemActivity extends AppCompatActivity implements View.OnClickListener {

    TextView version_text;
    Spinner server_spinner, synctime_spinner, timezone_spinner;
    Button save_btn, reboot_btn, backup_btn, restore_btn;

    /**
     * Copies of the NTP tables' keys, made at construction; the spinner shows these keys, and Save
     * maps a position back through the same list.
     */
    ArrayList<String> servers = new ArrayList<>(NTP.getServer().keySet());
    ArrayList<String> timezones = new ArrayList<>(NTP.getTimezones().keySet());
    ArrayList<Integer> synctimes = new ArrayList<>();
    /**
     * The values Save sends, taken from the spinners when it is tapped.
     */
    String new_server, new_timezone;
    int new_synctime;

    HttpServiceManager serviceManager;
    SimpleDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_system);

        bindViews();
        initListeners();
        setupData();
        // The values loaded at login are shown at once and refreshed from the gateway.
        serviceManager.GetNtpServer(ntp_listener, SERVICE_TYPE.GET_NTP_SERVER);
    }

    private void bindViews() {
        version_text = findViewById(R.id.version_text);
        server_spinner = findViewById(R.id.server_spinner);
        synctime_spinner = findViewById(R.id.synctime_spinner);
        timezone_spinner = findViewById(R.id.timezone_spinner);
        save_btn = findViewById(R.id.save_btn);
        reboot_btn = findViewById(R.id.reboot_btn);
        backup_btn = findViewById(R.id.backup_btn);
        restore_btn = findViewById(R.id.restore_btn);
    }

    private void initListeners() {
        // Must be set before setupData and the first request in onCreate, and onClick and both
        // listeners use it later.
        serviceManager = HttpServiceManager.getInstance();
        save_btn.setOnClickListener(this);
        reboot_btn.setOnClickListener(this);
        backup_btn.setOnClickListener(this);
        restore_btn.setOnClickListener(this);
    }

    /**
     * Fills the rows from Global. A value the tables do not know leaves its spinner on the first
     * entry; a sync time outside 1 to 24 is added to the choices.
     */
    private void setupData() {
        version_text.setText(Global.gateway_ver);

        server_spinner.setAdapter(spinnerAdapter(servers));
        server_spinner.setSelection(Math.max(0, servers.indexOf(Global.ntp_serverName)));

        // Cleared because setupData runs again after the gateway read; without it each call would
        // add another 24 entries.
        synctimes.clear();
        for (int i = 1; i <= 24; i++) {
            synctimes.add(i);
        }
        if (!synctimes.contains(Global.synctime)) {
            // Example: a stored 48 is put at index 0 ahead of 1 to 24, so the next line selects
            // it; a stored 6 is already in the list at index 5.
            synctimes.add(0, Global.synctime);
        }
        synctime_spinner.setAdapter(spinnerAdapter(synctimes));
        synctime_spinner.setSelection(synctimes.indexOf(Global.synctime));

        timezone_spinner.setAdapter(spinnerAdapter(timezones));
        timezone_spinner.setSelection(Math.max(0, timezones.indexOf(Global.gatewayTime)));
    }

    private <T> ArrayAdapter<T> spinnerAdapter(ArrayList<T> list) {
        // The adapter shows the list it is given, so a spinner position is also an index into that
        // list in onClick.
        ArrayAdapter<T> adapter = new ArrayAdapter<T>(this, android.R.layout.simple_spinner_item, list);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        return adapter;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.save_btn:
                new_server = servers.get(server_spinner.getSelectedItemPosition());
                new_synctime = synctimes.get(synctime_spinner.getSelectedItemPosition());
                new_timezone = timezones.get(timezone_spinner.getSelectedItemPosition());
                // Only the first step is sent here, as the server's table value; sync time and
                // time zone follow from ntp_listener as each step succeeds.
                serviceManager.SetNtpServer(NTP.getServer().get(new_server), ntp_listener, SERVICE_TYPE.SET_NTP_SERVER);
                break;
            case R.id.reboot_btn:
                showConfirm(Constants.REBOOT_GATEWAY);
                break;
            case R.id.backup_btn:
                showConfirm(Constants.BACKUP_SETTING);
                break;
            case R.id.restore_btn:
                showConfirm(Constants.RESTORE_SETTING);
                break;
        }
    }

    private void showConfirm(int mode) {
        // A new dialog is made on each tap; the mode passed in comes back to onOkButtonPressed and
        // picks the request.
        dialog = new SimpleDialog(this, mode, "");
        dialog.showDialog();
        dialog.setListener(new SimpleDialog.Simplelistener() {
            @Override
            public void onOkButtonPressed(int mode) {
                if (mode == Constants.REBOOT_GATEWAY)
                    serviceManager.rebootGateway(system_listener);
                else if (mode == Constants.BACKUP_SETTING)
                    serviceManager.backupConfig(system_listener);
                else if (mode == Constants.RESTORE_SETTING)
                    serviceManager.restoreConfig(system_listener);
            }
        });
    }

    private void showToast(final String text) {
        // Posted to the main thread because the listeners that call it run on a worker thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(SettingSystemActivity.this, text, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Reading runs as a chain (server, sync time, time zone), and so does Save. Replies arrive on
     * a worker thread; the spinners are refilled on the main thread once the time zone is read.
     */
    ServiceListener ntp_listener = new ServiceListener() {
        @Override
        public void OnSuccess(Object result, SERVICE_TYPE type) {
            // Only the text before the first <br> is used; a reply without one is kept whole.
            String reply = result.toString().split("<br>")[0];
            switch (type) {
                case GET_NTP_SERVER:
                    // An unknown server leaves Global.ntp_serverName as it was; either way the
                    // next read starts.
                    String name = NTP.getServerName(reply);
                    if (name != null)
                        Global.ntp_serverName = name;
                    serviceManager.GetNtpSyncTime(ntp_listener, SERVICE_TYPE.GET_NTP_SYNC_TIME);
                    break;
                case GET_NTP_SYNC_TIME:
                    try {
                        // A reply that is not a number keeps the old Global.synctime, and the
                        // chain still goes on to the time zone.
                        Global.synctime = Integer.parseInt(reply.trim());
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                    serviceManager.GetTimeZone(ntp_listener, SERVICE_TYPE.GET_TIMEZONE);
                    break;
                case GET_TIMEZONE:
                    try {
                        // The reply is a number looked up in the time zone table; an unknown or
                        // unparsable value keeps the old name, and setupData still runs.
                        String zone = NTP.getTimezoneName(Integer.parseInt(reply.trim()));
                        if (zone != null)
                            Global.gatewayTime = zone;
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setupData();
                        }
                    });
                    break;
                case SET_NTP_SERVER:
                    // Global changes only after the gateway accepts a step, so if a later step
                    // fails, Global holds the new values for the finished steps and the old ones
                    // for the rest.
                    Global.ntp_serverName = new_server;
                    serviceManager.SetNtpSyncTime(String.valueOf(new_synctime), ntp_listener, SERVICE_TYPE.SET_NTP_SYNC_TIME);
                    break;
                case SET_NTP_SYNC_TIME:
                    Global.synctime = new_synctime;
                    // The time zone goes out as its table value, not as the name shown; the name
                    // reaches Global only once this step succeeds.
                    serviceManager.SetTimeZone(String.valueOf(NTP.getTimezones().get(new_timezone)), ntp_listener, SERVICE_TYPE.SET_TIMEZONE);
                    break;
                case SET_TIMEZONE:
                    Global.gatewayTime = new_timezone;
                    showToast("Time settings saved.");
                    break;
            }
        }

        @Override
        public void OnFailed(SERVICE_TYPE type) {
            // A failed step ends its chain: no further request is sent, and after a failed read
            // the spinners are not refilled.
            showToast("Could not reach the gateway.");
        }
    };

    ServiceListener system_listener = new ServiceListener() {
        @Override
        public void OnSuccess(Object result, SERVICE_TYPE type) {
            // The reply body is not read; any type other than reboot and backup is reported as a
            // restore.
            if (type == SERVICE_TYPE.REBOOT_GATEWAY)
                showToast("The gateway is rebooting.");
            else if (type == SERVICE_TYPE.BACKUPCONFIG)
                showToast("Settings backed up.");
            else
                showToast("Settings restored.");
        }

        @Override
        public void OnFailed(SERVICE_TYPE type) {
            showToast("Could not reach the gateway.");
        }
    };
}
