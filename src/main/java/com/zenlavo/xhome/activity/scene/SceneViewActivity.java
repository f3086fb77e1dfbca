/*
 * Shows the home's scenes in a grid and lets the user activate, open, create or delete them. When
 * launched in the intelligent-scene mode, it instead lets the user pick one scene for
 * Global.current_intelligent_scene and then closes. The grid is filled by copying the values of
 * Global.sceneList into the scenes list, with a trailing "Add New" entry in the normal mode. Add,
 * delete and perform requests go through HttpServiceManager, whose ServiceListener callbacks
 * update both that list and the global maps, and a progress dialog is shown before each request
 * and dismissed in every callback through dismissProgress. While resumed, the activity stays bound
 * to DeviceEventsService, and a data update from that service rebuilds the adapters and reloads
 * the scenes.
 */
package com.zenlavo.xhome.activity.scene;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ScrollView;
import android.widget.Toast;

import com.zenlavo.xhome.R;
import com.zenlavo.xhome.adapters.SceneAdapter;
import com.zenlavo.xhome.adapters.StartPagerAdapter;
import com.zenlavo.xhome.models.SceneModel;
import com.zenlavo.xhome.models.TargetModel;
import com.zenlavo.xhome.services.DeviceEventsService;
import com.zenlavo.xhome.services.ENUM;
import com.zenlavo.xhome.services.HttpServiceManager;
import com.zenlavo.xhome.services.ServiceListener;
import com.zenlavo.xhome.utils.Constants;
import com.zenlavo.xhome.utils.Global;
import com.zenlavo.xhome.widgets.AddSceneDialog;
import com.zenlavo.xhome.widgets.CirclePageIndicator;
import com.zenlavo.xhome.widgets.ExpandableHeightGridView;
import com.zenlavo.xhome.widgets.SimpleDialog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class SceneViewActivity extends AppCompatActivity {
    /**
     * Read from the "mode" intent extra, 0 when absent; compared against
     * Constants.INTELLIGENT_SCENE_ADD_SCENE to choose between picking a scene and managing scenes.
     */
    int mode;
    StartPagerAdapter mAdapter;
    ViewPager mPager;
    CirclePageIndicator mIndicator;
    ExpandableHeightGridView scene_list;
    SceneAdapter scene_adapter;

    /**
     * Request code for SceneCreateActivity, checked in onActivityResult.
     */
    int SCENE_CREATE = 101;

    /**
     * Backing data for scene_adapter: the scenes from Global.sceneList followed, outside the
     * picking mode, by the "Add New" entry, so in that mode the last index is not a real scene.
     */
    ArrayList<SceneModel> scenes = new ArrayList<>();

    HttpServiceManager serviceManager;
    ProgressDialog progressDialog;

    AddSceneListener add_listener;
    DeleteSceneListener delete_listener;
    SimpleDialog delete_dialog;
    AddSceneDialog add_dialog;
    EditBtnListener activateListener;

    /**
     * Grid position chosen by a long press; the delete dialog, the delete request and
     * delete_service all read it, so it must not change while a delete is pending.
     */
    int deleted_scene;
    /**
     * Holds the name typed in the add dialog, since add_service's success callback receives no
     * name of its own.
     */
    String addscene_name = "";
    ScrollView scrollView;

    DeviceEventsService service;

    private ServiceConnection connection = new ServiceConnection() {

        // The activity is passed to getService, and subscribing here means events are requested
        // only once the binder is available.
        public void onServiceConnected(ComponentName className, IBinder binder) {
            service = ((DeviceEventsService.EventsBinder) binder).getService(SceneViewActivity.this);

            subscribeForEvents(); // subscribing for any events that this activity has
        }

        public void onServiceDisconnected(ComponentName className) {
        }
    };

    private void subscribeForEvents() {
        service.subscribeForEvents(new DeviceEventsService.EventsListener() {
            @Override public void onEventAvailable(String eventType) {
                runOnUiThread(new Runnable() {
                    @Override public void run() {}
                });
            }

            // The adapter is re-created before the listeners because initListeners sets the edit
            // listener on scene_adapter; in the other order the new adapter would have no
            // listener. updateScenes then refills the list and notifies the new adapter.
            @Override public void onDataUpdate() {
                runOnUiThread(new Runnable() {
                    @Override public void run() {
                        initContent();

                        initListeners();
                        updateScenes();
                    }
                });
            }
        });
    }

    /**
     * Binding in onResume pairs with the unbind in onPause, so the activity receives service
     * events only while in the foreground.
     */
    @Override public void onResume() {
        super.onResume();

        Intent intent = new Intent(this, DeviceEventsService.class);
        bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // the service may not be connected yet
        if (service != null) {
            service.unsubscribeEvents();
        }
        // Unbinds even when the connection callback has not run yet, matching the bindService call
        // made in onResume.
        unbindService(connection);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_sceneview);

        mode = getIntent().getIntExtra("mode", 0);

        // Order matters: views must be found before initContent uses mPager and scene_list, and
        // the adapter must exist before initListeners and updateScenes use it.
        bindViews();
        initContent();
        initListeners();
        updateScenes();

        // Starts the page scrolled to the top.
        scrollView.smoothScrollTo(0, 0);
    }

    private void bindViews() {
        scrollView = findViewById(R.id.scrollView);
        mPager = findViewById(R.id.view_pager);
        mIndicator = findViewById(R.id.indicator);
        scene_list = findViewById(R.id.scene_list);
    }

    private void initListeners() {
        serviceManager = HttpServiceManager.getInstance();
        add_listener = new AddSceneListener();
        delete_listener = new DeleteSceneListener();
        activateListener = new EditBtnListener();
        scene_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // In the picking mode there is no "Add New" entry, so the tapped position is a
                // real scene that is stored before the activity closes.
                if (mode == Constants.INTELLIGENT_SCENE_ADD_SCENE) {
                    Global.current_intelligent_scene.scene = scenes.get(position);
                    finish();
                }
                else {
                    // Outside the picking mode the last position is the "Add New" entry; for
                    // example with two scenes the list has size 3 and position 2 opens
                    // SceneCreateActivity.
                    if (position >= scenes.size() - 1) {
                        Intent intent = new Intent(SceneViewActivity.this, SceneCreateActivity.class);
                        startActivityForResult(intent, SCENE_CREATE);
                        overridePendingTransition(R.anim.slide_in1, R.anim.slide_out1);
                    }
                    else {
                        // Stored globally so perform_service can name the scene in its toast.
                        Global.current_scene = scenes.get(position);

                        progressDialog = ProgressDialog.show(SceneViewActivity.this, "", "Activiating Scene...");
                        serviceManager.performScene(Global.current_scene.title, perform_service);
                    }
                }
            }
        });
        scene_list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Returning false leaves the long press unhandled, so no delete is offered in the
                // picking mode or for the "Add New" entry.
                if (mode == Constants.INTELLIGENT_SCENE_ADD_SCENE) return false;
                else {
                    if (position >= scenes.size() - 1) return false;

                    Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                    // Vibrates for 500 ms as feedback before the delete dialog appears.
                    vibrator.vibrate(500);

                    deleted_scene = position;
                    showDeleteDialog();
                }
                return true;
            }
        });
        scene_adapter.setListener(activateListener);
    }

    private void initContent() {
        ArrayList<Fragment> fragments = new ArrayList<>();
        mAdapter = new StartPagerAdapter(getSupportFragmentManager(), fragments);
        mPager.setAdapter(mAdapter);

        mIndicator.setViewPager(mPager);

        // Creates a new adapter over the scenes field each time, which is why the edit listener
        // has to be set again afterwards.
        scene_adapter = new SceneAdapter(this, scenes, mode);
        scene_list.setAdapter(scene_adapter);
        scene_list.setExpanded(true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful SceneCreateActivity result reloads the list from Global.sceneList.
        if (resultCode != Activity.RESULT_OK) return;

        if (requestCode == SCENE_CREATE) {
            updateScenes();
        }
    }

    private void updateScenes() {
        // Rebuilds from scratch so repeated calls do not duplicate entries; the order follows the
        // iteration order of Global.sceneList.
        if (scenes.size() > 0) scenes.clear();

        Set mapSet = Global.sceneList.entrySet();
        Iterator mapIterator = mapSet.iterator();
        while (mapIterator.hasNext()) {
            Map.Entry mapEntry = (Map.Entry) mapIterator.next();
            scenes.add((SceneModel)mapEntry.getValue());
        }
        if (mode != Constants.INTELLIGENT_SCENE_ADD_SCENE) {
            // Placeholder entry that the click handlers recognise by its position rather than by
            // its content.
            SceneModel addButton = new SceneModel();
            addButton.icon = R.drawable.ic_plus;
            addButton.image = R.drawable.image_black;
            addButton.title = "Add New";
            scenes.add(addButton);
        }
        scene_adapter.notifyDataSetChanged();
    }

    private void showAddDialog() {
        add_dialog = new AddSceneDialog(this);
        add_dialog.showDialog();
        add_dialog.setListener(add_listener);
    }

    private void showDeleteDialog() {
        scene_list.setItemChecked(deleted_scene, true);
        delete_dialog = new SimpleDialog(this, Constants.DELETE_SCENE, scenes.get(deleted_scene).title);
        delete_dialog.showDialog();
        delete_dialog.setListener(delete_listener);
    }

    ServiceListener add_service = new ServiceListener() {
        @Override
        public void OnSuccess(Object obj, ENUM.SERVICE_TYPE type) {
            SceneModel scene = new SceneModel();
            scene.icon = R.drawable.ic_customscene;
            scene.image = R.drawable.image_customscene;
            scene.title = addscene_name;
            // Inserts before the trailing "Add New" entry: with three scenes plus the entry, size
            // is 4, so the new scene goes to index 3 and pushes the entry to index 4.
            scenes.add(scenes.size() - 1, scene);
            scene_adapter.notifyDataSetChanged();

            // Keyed by the name so a later delete can remove it by title.
            Global.sceneList.put(addscene_name, scene);

            dismissProgress();
            Toast.makeText(SceneViewActivity.this, "Successfully Created.", Toast.LENGTH_LONG).show();
        }

        @Override
        public void OnFailed(ENUM.SERVICE_TYPE type) {
            dismissProgress();
        }
    };

    ServiceListener delete_service = new ServiceListener() {
        @Override
        public void OnSuccess(Object obj, ENUM.SERVICE_TYPE type) {
            // Removes by the remembered position, then detaches each target device from the scene.
            SceneModel scene = scenes.remove(deleted_scene);
            scene_adapter.notifyDataSetChanged();

            for (int i = 0; i < scene.targetlist.size(); i++) {
                TargetModel target = scene.targetlist.get(i);
                // Device keys join gateway, device and channel ids with dots, e.g. gateway 1,
                // device 5, channel 2 gives "1.5.2"; targets without a matching device are
                // skipped.
                String uid = String.format("%d.%d.%d", Global.gateway_uid, target.dev_uid, target.ch_id);
                if (Global.deviceList.containsKey(uid)) {
                    Global.deviceList.get(uid).leaveScene(scene.title);
                }
            }

            Global.sceneList.remove(scene.title);

            dismissProgress();
        }

        @Override
        public void OnFailed(ENUM.SERVICE_TYPE type) {
            dismissProgress();

            Toast.makeText(SceneViewActivity.this, "Scene Delete Failure.", Toast.LENGTH_LONG).show();
        }
    };

    ServiceListener perform_service = new ServiceListener() {
        @Override
        public void OnSuccess(final Object obj, ENUM.SERVICE_TYPE type) {
            // Both the dismissal and the toast are posted to the UI thread, so this listener does
            // not depend on the thread the callback runs on.
            dismissProgress();

            SceneViewActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(SceneViewActivity.this, Global.current_scene.title + " Scene is Activate Now.", Toast.LENGTH_LONG).show();
                }
            });
        }

        @Override
        public void OnFailed(ENUM.SERVICE_TYPE type) {
            dismissProgress();

            SceneViewActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(SceneViewActivity.this, "Perform Scene Failure.", Toast.LENGTH_LONG).show();
                }
            });
        }
    };

    class DeleteSceneListener implements SimpleDialog.Simplelistener {
        @Override
        public void onOkButtonPressed(int index) {
            progressDialog = ProgressDialog.show(SceneViewActivity.this, "", "Deleting Scene...");
            // The dialog's index argument is ignored; the scene is taken from deleted_scene, which
            // the long press set.
            serviceManager.deleteScene(scenes.get(deleted_scene).title, delete_service);
        }
    }

    class AddSceneListener implements AddSceneDialog.AddSceneListener {
        @Override
        public void onOkButtonPressed(String name) {
            addscene_name = name;

            progressDialog = ProgressDialog.show(SceneViewActivity.this, "", "Creating new scene Now...");
            // The new scene is sent with the fixed description "Custom Scene"; the list changes
            // only once add_service reports success.
            serviceManager.addScene(name, "Custom Scene", add_service);
        }
    }

    class EditBtnListener implements SceneAdapter.EditBtnListener {
        @Override
        public void onButtonPressed(int position) {
            // Outside the picking mode this skips the trailing "Add New" entry, which has no
            // details to show.
            if (position < scenes.size() - 1) {
                Global.current_scene = scenes.get(position);

                Intent intent = new Intent(SceneViewActivity.this, SceneDetailActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in1, R.anim.slide_out1);
            }
        }
    }
    private void dismissProgress() {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The null check covers a callback arriving when no progress dialog was ever
                // shown, and isShowing avoids dismissing one that is already closed.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        });
    }
}
