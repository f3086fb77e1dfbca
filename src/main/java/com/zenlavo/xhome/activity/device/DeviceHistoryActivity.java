/*
 * Shows the logged values of the device in Global.current_device as a stepped line chart, above a
 * list view bound to the same logger. setData reads the logger's time and value lists and turns
 * them into chart entries. Each x value is the number of seconds after the oldest record. When the
 * logger reports an update, setData runs again on the UI thread and the view scrolls to the newest
 * point. onResume binds DeviceEventsService and subscribes once the connection arrives; onPause
 * unsubscribes and unbinds, so the binding lasts only while the screen is in front.
 */
package com.zenlavo.xhome.activity.device;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.AppCompatActivity;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.zenlavo.xhome.R;
import com.zenlavo.xhome.models.EventLogger;
import com.zenlavo.xhome.models.LoggerListView;
import com.zenlavo.xhome.models.Sensor;
import com.zenlavo.xhome.services.DeviceEventsService;
import com.zenlavo.xhome.utils.Global;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;

public class DeviceHistoryActivity extends AppCompatActivity {


    private LineChart mChart;
    private EventLogger logger;
    private LoggerListView listView;
    /**
     * Set in onServiceConnected and read in onPause; it stays null until the first connection
     * arrives.
     */
    DeviceEventsService service;
    /**
     * The oldest logged time, the origin of the x values. setData sets it on every call, and the
     * axis formatter reads it from here.
     */
    private long first_time;

    /**
     * The order matters: bindViews must find listView before initContent registers it with the
     * logger, and initListeners needs the logger that initContent sets. setData draws the first
     * chart before any update arrives.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_history);

        bindViews();
        initContent();
        initListeners();
        setData();
    }

    public void bindViews() {

        mChart = findViewById(R.id.chart1);
        listView = findViewById(R.id.listView);
    }


    /**
     * This runs from both onCreate and onResume, so each resume sets the update listener again on
     * the current logger.
     */
    public void initListeners() {

        logger.setOnUpdateListener(new EventLogger.EventLoggerInterface() {
            @Override
            public void onUpdate() {

                DeviceHistoryActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setData();
                        // After new entries arrive, the view scrolls to the largest x, which is
                        // the newest record.
                        mChart.moveViewToX(mChart.getData().getXMax());

                    }
                });

            }
        });
    }

    /**
     * The logger is taken from Global.current_device, so that field must be set before this screen
     * opens; the list view registers with it and loads its entries.
     */
    public void initContent() {

        logger = Global.current_device.logger;
        logger.registerView(listView);
        listView.updateLogger(this,logger);
    }

    /**
     * The binder is cast to DeviceEventsService.EventsBinder, and subscription happens only after
     * the connection arrives, because the service is unknown before then.
     */
    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            DeviceHistoryActivity.this.service = ((DeviceEventsService.EventsBinder) service).getService(DeviceHistoryActivity.this);
            subscribeForEvents();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {

        }
    };

    @Override
    public void onResume() {
        super.onResume();

        initContent();
        initListeners();

        // This bind in onResume is paired with the unbind in onPause, and BIND_AUTO_CREATE starts
        // the service if it is not running.
        Intent intent = new Intent(this, DeviceEventsService.class);
        bindService(intent, connection,
                Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onPause() {
        super.onPause();


        // the service may not be connected yet
        if (service != null)
            service.unsubscribeEvents();
        unbindService(connection);
    }

    private void subscribeForEvents() {

        service.subscribeForEvents(new DeviceEventsService.EventsListener() {
            @Override
            public void onEventAvailable(String show_message) {

                DeviceHistoryActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {


                    }
                });
            }

            @Override
            public void onDataUpdate() {
                DeviceHistoryActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            }
        });

    }


    /**
     * Rebuilds all chart entries from the logger on each call. With no time logs it returns at
     * once and leaves the chart as it was.
     */
    private void setData() {

        ArrayList<Entry> values = new ArrayList<>();

        LinkedList<String> time_logs = logger.getTimeLogs(this);
        if (time_logs.size() == 0) {
            return;
        }
        LinkedList<String> value_logs = logger.getValueLogs(this);
        // The last time entry is the oldest, so the lists run newest first. For example, times
        // [1000, 940, 900] give first_time 900.
        first_time = Long.parseLong(time_logs.get(time_logs.size() - 1));
        // Walking from the last index down to 0 adds entries oldest first, so x grows: 900, 940
        // and 1000 become x 0, 40 and 100. Each value is paired with the time at the same index,
        // so both lists must line up entry for entry.
        for (int i = value_logs.size() - 1; i >= 0; i--) {

            float val = Float.parseFloat(value_logs.get(i));
            long record_time = Long.parseLong(time_logs.get(i));

            // Times are in seconds, and the offset is converted to float for the chart.
            float record_time_for_chart = record_time - first_time;

            values.add(new Entry(
                    record_time_for_chart, // x
                    val
                    // y
            ));
            int functype = Global.current_device.functype;

            // event-type sensors drop back to zero right after each recorded event
            if (functype == Sensor.PIR || functype == Sensor.CO
                    || functype == Sensor.CO2 || functype == Sensor.Flood
                    || functype == Sensor.Smoke || functype == Sensor.Glass)
            {
                values.add(new Entry(
                        record_time_for_chart + 1, // x
                        0
                        // y
                ));
            }

        }



        // Later calls only swap the values of the first data set. Styling and the axis formatter
        // come from the first call; the formatter reads first_time as this call set it.
        if (mChart.getData() != null &&
                mChart.getData().getDataSetCount() > 0) {
            ((LineDataSet) mChart.getData().getDataSetByIndex(0)).setValues(values);
            // The data is told first so it recomputes its ranges, and then the chart is told so it
            // redraws with them.
            mChart.getData().notifyDataChanged();
            mChart.notifyDataSetChanged();

        } else {
            LineDataSet set1;

            // create a dataset and give it a type
            set1 = new LineDataSet(values, "Value");

            set1.setDrawIcons(false);
            set1.setDrawCircles(false);
            set1.setDrawValues(false);
            set1.setColor(getResources().getColor(R.color.navy));
            set1.setLineWidth(2f);
            set1.setValueTextColor(Color.WHITE);
            // In stepped mode a value holds until the next entry. For event sensors the extra
            // entry one second later, at value 0, makes each event a narrow spike.
            set1.setMode(LineDataSet.Mode.STEPPED);


            ArrayList<ILineDataSet> dataSets = new ArrayList<ILineDataSet>();
            dataSets.add(set1); // add the datasets

            // create a data object with the datasets
            LineData data = new LineData(dataSets);

            // set data
            mChart.setData(data);

            mChart.getAxisLeft().setTextColor(Color.WHITE);

            XAxis xAxis = mChart.getXAxis();
            xAxis.setTextColor(Color.WHITE);
            xAxis.setValueFormatter(new IAxisValueFormatter() {

                private SimpleDateFormat mFormat = new SimpleDateFormat("HH:mm:ss");

                @Override
                public String getFormattedValue(float value, AxisBase axis) {

                    // Adds the offset back to the origin and multiplies by 1000 because Date takes
                    // milliseconds. For example, with first_time 900, the value 40 gives 940 s,
                    // which is Date(940000).
                    long converted_time = first_time + (long) value;

                    return mFormat.format(new Date(converted_time * 1000));
                }
            });
            mChart.getLegend().setTextColor(Color.WHITE);
            mChart.getData().setHighlightEnabled(false);

            // x is in seconds, so at most 86400 units, one day, are visible at a time.
            mChart.setVisibleXRangeMaximum(24 * 3600);
            mChart.moveViewToX(data.getXMax());
            mChart.notifyDataSetChanged();


        }

    }

}
