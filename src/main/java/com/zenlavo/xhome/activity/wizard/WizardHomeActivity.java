/*
 * Shows the wizard's start screen inside the drawer layout and, when Start is pressed, opens the
 * first wizard step and closes itself. While the activity is resumed it binds to
 * DeviceEventsService. Once the binding delivers the service, it registers an events listener.
 * onPause undoes the subscription and the binding, so each onResume gets a fresh bind.
 */
package com.zenlavo.xhome.activity.wizard;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.zenlavo.xhome.R;
import com.zenlavo.xhome.activity.BaseDrawerActivity;
import com.zenlavo.xhome.services.DeviceEventsService;

public class WizardHomeActivity extends BaseDrawerActivity {

    Button btn_start;
    ImageView image_face;
    DeviceEventsService service;

    /**
     * Receives the binder from bindService and gets the service through it, passing this activity.
     * Subscribing happens here because service stays null until this callback runs.
     */
    private ServiceConnection connection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            service = ((DeviceEventsService.EventsBinder) iBinder).getService(WizardHomeActivity.this);
            subscribeForEvents();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
        }

    };

    /**
     * Requires service to be non-null, which holds because it is called only from
     * onServiceConnected.
     */
    private void subscribeForEvents() {
        service.subscribeForEvents(new DeviceEventsService.EventsListener() {
            @Override
            public void onEventAvailable(String deviceId) {
                // Listener callbacks are posted with runOnUiThread, so any view work placed in
                // them runs on the main thread.
                WizardHomeActivity.this.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {

                    }
                });
            }

            @Override
            public void onDataUpdate() {
                WizardHomeActivity.this.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {

                    }
                });
            }
        });
    }

    /**
     * This releases the binding made in onResume, also when the connection has not yet delivered
     * the service; only a delivered service has events to unsubscribe.
     */
    protected void onPause() {
        if (service != null) {
            service.unsubscribeEvents();
        }
        this.unbindService(connection);
        super.onPause();
    }

    public void onResume() {
        super.onResume();

        // Paired with the unbindService in onPause. BIND_AUTO_CREATE starts the service if it is
        // not already running.
        bindService(new Intent(this, DeviceEventsService.class),
                connection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getLayoutInflater().inflate(R.layout.activity_wizard_homeview, contentLayout);

        bindViews();
        initContent();
        initListeners();
    }

    public void bindViews(){
        btn_start = findViewById(R.id.btn_start);
        image_face = findViewById(R.id.image_face);
    }

    public void initContent(){
        // Tints the face image with a fixed orange color.
        image_face.setColorFilter(Color.parseColor("#e86924"));
    }

    public void initListeners(){
        btn_start.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(WizardHomeActivity.this, WizardStep1Activity.class);
                startActivity(intent);
                // Finishing here means Back from step 1 does not return to this screen. The
                // transition is set right after startActivity so it applies to this switch.
                finish();
                overridePendingTransition(R.anim.slide_in1, R.anim.slide_out1);
            }
        });
    }
}
