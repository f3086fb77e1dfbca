/*
 * Shows the intelligent scenes held in Global.intelligentsceneList as a list and lets the user
 * create, edit, enable or disable, and delete them. onCreate binds the views. onResume binds
 * DeviceEventsService, refills the backing list and attaches the click handlers. When the service
 * reports a data update, the screen is rebuilt on the UI thread. A "Delete" click stores
 * deleted_position, opens a confirm dialog, and on OK asks the server to delete the scene. On
 * success, the scene and its companion "!@_mix_" and "!@_date_" schedules are removed both locally
 * and on the server. Every step of a delete reads intelligentScenes by that stored index.
 */
package com.zenlavo.xhome.activity.intelligentscene;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Vibrator;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.Space;
import android.widget.TextView;
import android.widget.Toast;

import com.zenlavo.xhome.R;
import com.zenlavo.xhome.adapters.IntelligentSceneAdapter;
import com.zenlavo.xhome.interfaces.ListItemClickListener;
import com.zenlavo.xhome.models.IntelligentSceneModel;
import com.zenlavo.xhome.models.ScheduleModel;
import com.zenlavo.xhome.services.DeviceEventsService;
import com.zenlavo.xhome.services.ENUM;
import com.zenlavo.xhome.services.HttpServiceManager;
import com.zenlavo.xhome.services.ServiceListener;
import com.zenlavo.xhome.utils.Constants;
import com.zenlavo.xhome.utils.Global;
import com.zenlavo.xhome.utils.Utils;
import com.zenlavo.xhome.widgets.ExpandableHeightListView;
import com.zenlavo.xhome.widgets.SimpleDialog;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class IntelligentSceneViewActivity extends AppCompatActivity {

    TextView text_empty;
    Space space;
    Button add_btn;
    ExpandableHeightListView intelligent_scene_list;
    IntelligentSceneAdapter intelligentSceneAdapter;
    HttpServiceManager serviceManager;
    SimpleDialog delete_dialog;
    DeleteIntelligentSceneListener delete_listener;
    /**
     * Backing list for the adapter. It is always cleared and refilled in place, so
     * notifyDataSetChanged is enough for the adapter to see new contents.
     */
    ArrayList<IntelligentSceneModel> intelligentScenes = new ArrayList<>();
    /**
     * Index into intelligentScenes set by a Delete click. It is read again by showDeleteDialog,
     * onOkButtonPressed and the delete success callback.
     */
    int deleted_position;
    ProgressDialog progressDialog;
    /**
     * Stays null until onServiceConnected runs, which is why onPause checks it.
     */
    DeviceEventsService service;

    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder arrives asynchronously after bindService, so subscribing happens here
            // rather than in onResume.
            service = ((DeviceEventsService.EventsBinder) binder).getService(IntelligentSceneViewActivity.this);
            subscribeForEvents();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };


    private void subscribeForEvents() {
        service.subscribeForEvents(new DeviceEventsService.EventsListener() {
            @Override
            public void onEventAvailable(final String device_id) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            }

            @Override
            public void onDataUpdate() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // initContent may install a new adapter, so initListener must run after it
                        // to attach the item listener to that adapter; updateIntelligentScenes
                        // then fills the list.
                        initContent();
                        initListener();
                        updateIntelligentScenes();
                    }
                });
            }

        });
    }

    @Override
    public void onResume() {
        super.onResume();
        Intent intent = new Intent(this, DeviceEventsService.class);
        // Binding here and unbinding in onPause pairs the two, and each new connection subscribes
        // again.
        bindService(intent, connection, Context.BIND_AUTO_CREATE);

        // Refilling on every resume picks up changes made to Global.intelligentsceneList while
        // this screen was paused.
        updateIntelligentScenes();
        // Runs after the refill because updateIntelligentScenes may have just created the adapter
        // that needs the item listener.
        initListener();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // the service may not be connected yet
        if (service != null) {
            service.unsubscribeEvents();
        }
        // Called whether or not the connection has completed yet.
        unbindService(connection);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intelligent_scene);

        bindViews();
        // Any adapter made here wraps the still-empty intelligentScenes; the list is filled in
        // onResume.
        initContent();
        initListener();
    }

    private void bindViews() {
        text_empty = findViewById(R.id.text_empty);

        space = findViewById(R.id.space);
        add_btn = findViewById(R.id.add_btn);
        intelligent_scene_list = findViewById(R.id.intelligent_scene_list);
    }

    private void initContent() {
        // When there are no scenes, the adapter stays null and is created later by
        // updateIntelligentScenes once scenes exist.
        if (Global.intelligentsceneList.size() > 0) {
            intelligentSceneAdapter = new IntelligentSceneAdapter(this, intelligentScenes);
            intelligent_scene_list.setAdapter(intelligentSceneAdapter);
        }
    }

    private void updateIntelligentScenes() {
        intelligentScenes.clear();

        // Empty case: shows the empty text, hides the spacer and notifies any existing adapter so
        // old rows disappear.
        if (Global.intelligentsceneList.size() <= 0) {
            add_btn.setText("Create Scene");
            text_empty.setVisibility(View.VISIBLE);
            space.setVisibility(View.GONE);
            // The adapter is backed by the list cleared above
            if (intelligentSceneAdapter != null) {
                intelligentSceneAdapter.notifyDataSetChanged();
            }
        } else {
            add_btn.setText("Create New Scene");
            text_empty.setVisibility(View.GONE);
            space.setVisibility(View.VISIBLE);

            // Copies the map values in the map's iteration order. These list positions are the
            // ones the click handlers receive.
            for (Map.Entry<String, IntelligentSceneModel> entry : Global.intelligentsceneList.entrySet()) {
                IntelligentSceneModel intelligentScene = entry.getValue();
                intelligentScenes.add(intelligentScene);
            }


            if (intelligentSceneAdapter != null) {
                intelligentSceneAdapter.notifyDataSetChanged();
            } else {
                // The first time scenes appear, the adapter is created here. The caller must then
                // run initListener, as onResume does.
                intelligentSceneAdapter = new IntelligentSceneAdapter(this, intelligentScenes);
                intelligent_scene_list.setAdapter(intelligentSceneAdapter);
            }
        }
    }

    private void initListener() {
        serviceManager = HttpServiceManager.getInstance();
        delete_listener = new DeleteIntelligentSceneListener();
        add_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Gives the detail screen a fresh model through the shared Global field.
                Global.current_intelligent_scene = new IntelligentSceneModel();
                startEditActivity();
            }
        });

        // With no adapter, no item listener is attached until a later initListener call finds one.
        if (intelligentSceneAdapter != null) {
            intelligentSceneAdapter.setOnItemClickListener(new ListItemClickListener() {
                @Override
                public void onListItemClickListener(String param, int position) {
                    // The adapter reports which control was tapped as a string, and the branches
                    // below dispatch on it.
                    if (param.equals("Delete")) {
                        Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                        // Vibrates for 500 ms as feedback before the confirm dialog opens.
                        vibrator.vibrate(500);

                        deleted_position = position;
                        showDeleteDialog();
                    } else if (param.equals("Edit")) {
                        try {
                            // Edit passes the detail screen a clone rather than the listed
                            // instance. If cloning throws, the error is printed and nothing opens.
                            Global.current_intelligent_scene = (IntelligentSceneModel) intelligentScenes.get(position).clone();
                            startEditActivity();
                        } catch (CloneNotSupportedException e) {
                            e.printStackTrace();
                        }
                    } else if (param.equals("Enable_Mix")) {
                        // The companion schedule is looked up by prefix plus the scene title, e.g.
                        // scene "Morning" gives "!@_mix_Morning". If none is found, reading
                        // schedule.title throws and the catch below prints it.
                        ScheduleModel schedule = Utils.findScheduleModel("!@_mix_" + intelligentScenes.get(position).title);
                        JSONObject parameters = new JSONObject();
                        try {
                            parameters.put("title", schedule.title);
                            parameters.put("enabled", schedule.enabled);
                            JSONArray arr = new JSONArray();
                            arr.put(parameters);
                            JSONObject request = new JSONObject();
                            request.put("schedules", arr);

                            // Sends {"schedules":[{"title":…,"enabled":…}]} with the schedule's
                            // current enabled flag. The null callback means no reply is handled
                            // here.
                            serviceManager.JsonSetAll(request.toString(), null, ENUM.SERVICE_TYPE.SMARTHOME_SETSCHEDULE_MIX);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    } else if (param.equals("Enable_Date")) {
                        // Same as the mix branch, but for the "!@_date_" schedule and the date
                        // service type.
                        ScheduleModel schedule = Utils.findScheduleModel("!@_date_" + intelligentScenes.get(position).title);
                        JSONObject parameters = new JSONObject();
                        try {
                            parameters.put("title", schedule.title);
                            parameters.put("enabled", schedule.enabled);
                            JSONArray arr = new JSONArray();
                            arr.put(parameters);
                            JSONObject request = new JSONObject();
                            request.put("schedules", arr);

                            serviceManager.JsonSetAll(request.toString(), null, ENUM.SERVICE_TYPE.SMARTHOME_SETSCHEDULE_DATE);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        // Any other param toggles the scene itself, sending
                        // {"macros":[{"title":…,"enabled":…}]} with the model's current flag.
                        IntelligentSceneModel intelligentSceneModel = intelligentScenes.get(position);
                        JSONObject parameters = new JSONObject();
                        try {
                            parameters.put("title", intelligentSceneModel.title);
                            parameters.put("enabled", intelligentSceneModel.enabled);
                            JSONArray arr = new JSONArray();
                            arr.put(parameters);
                            JSONObject request = new JSONObject();
                            request.put("macros", arr);

                            serviceManager.JsonSetAll(request.toString(), null, ENUM.SERVICE_TYPE.SMARTHOME_SETMACRO);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }
    }

    private void startEditActivity() {
        Intent intent = new Intent(IntelligentSceneViewActivity.this, IntelligentSceneDetailActivity.class);
        startActivity(intent);

        // Must follow startActivity immediately for the slide animation to apply to this
        // transition.
        overridePendingTransition(R.anim.slide_in1, R.anim.slide_out1);
    }

    private void showDeleteDialog() {
        // The dialog shows the title of the scene at deleted_position and tags itself with the
        // DELETE_INTELLIGENT_SCENE request constant.
        delete_dialog = new SimpleDialog(this, Constants.DELETE_INTELLIGENT_SCENE, intelligentScenes.get(deleted_position).title);
        delete_dialog.showDialog();
        delete_dialog.setListener(delete_listener);
    }

    ServiceListener delete_service = new ServiceListener() {

        @Override
        public void OnSuccess(Object obj, ENUM.SERVICE_TYPE type) {
            // Removes the scene from the list by index and from the Global map by title, which is
            // the map key.
            IntelligentSceneModel intelligentScene = intelligentScenes.remove(deleted_position);
            Global.intelligentsceneList.remove(intelligentScene.title);
            //Delete Schedule(Mix and Date)
            ScheduleModel mixSchedule = Utils.findScheduleModel("!@_mix_" + intelligentScene.title);
            ScheduleModel dateSchedule = Utils.findScheduleModel("!@_date_" + intelligentScene.title);
            if (mixSchedule != null) {
                // Each companion schedule is dropped from Global.scheduleList first, then a delete
                // request is sent. Both callbacks are null, so the local removal stands whatever
                // the server replies.
                Global.scheduleList.remove(mixSchedule.title);

                try {
                    JSONObject parameters = new JSONObject();
                    parameters.put("title", mixSchedule.title);
                    JSONArray arr = new JSONArray();
                    arr.put(parameters);
                    JSONObject request = new JSONObject();
                    request.put("schedules", arr);

                    serviceManager.JsonDel(request.toString(), null, null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (dateSchedule != null) {
                Global.scheduleList.remove(dateSchedule.title);

                try {
                    JSONObject parameters = new JSONObject();
                    parameters.put("title", dateSchedule.title);
                    JSONArray arr = new JSONArray();
                    arr.put(parameters);
                    JSONObject request = new JSONObject();
                    request.put("schedules", arr);

                    serviceManager.JsonDel(request.toString(), null, null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Rebuilds the list from Global, which no longer holds the scene, then closes the
            // progress dialog.
            updateIntelligentScenes();
            dismissProgress();
        }

        @Override
        public void OnFailed(ENUM.SERVICE_TYPE type) {
            // On failure, both intelligentScenes and Global stay unchanged, so the row remains
            // listed.
            dismissProgress();
            Toast.makeText(IntelligentSceneViewActivity.this, "Intelligent Scene Delete Failure.", Toast.LENGTH_LONG).show();
        }
    };

    private void dismissProgress() {
        // progressDialog is null until the first delete starts, so it is checked before use.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    class DeleteIntelligentSceneListener implements SimpleDialog.Simplelistener {

        @Override
        public void onOkButtonPressed(int request) {
            // The progress dialog opens before the request is sent, and either delete_service
            // callback closes it.
            progressDialog = ProgressDialog.show(IntelligentSceneViewActivity.this, "", "Deleting Intelligent Scene...");
            String intelligentSceneTitle = intelligentScenes.get(deleted_position).title;
            // The title at deleted_position identifies the scene on the server, and delete_service
            // handles the reply.
            serviceManager.deleteIntelligentScene(intelligentSceneTitle, delete_service);
        }
    }

}
