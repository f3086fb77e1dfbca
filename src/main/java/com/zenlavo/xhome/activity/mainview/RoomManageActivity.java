/*
 * Lists the rooms in the global room map in a grid, and lets the user open, add or delete them.
 * The rooms are rebuilt from that map on create, on every resume, after a room is created, and
 * whenever the bound events service reports a data update. A tap puts the chosen room in the
 * global current room before opening its detail screen. A long press saves the room and opens a
 * confirm dialog, whose OK handler asks the HTTP service to delete the room by its title. On
 * success the room leaves the grid and the global maps, its devices lose their descriptions, and
 * any camera it held goes back to the camera list.
 */
package com.zenlavo.xhome.activity.mainview;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Vibrator;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.zenlavo.xhome.R;
import com.zenlavo.xhome.activity.BaseDrawerActivity;
import com.zenlavo.xhome.activity.room.RoomCreateActivity;
import com.zenlavo.xhome.activity.room.RoomDetailActivity;
import com.zenlavo.xhome.adapters.RoomAdapter;
import com.zenlavo.xhome.models.CameraModel;
import com.zenlavo.xhome.models.RoomModel;
import com.zenlavo.xhome.models.TargetModel;
import com.zenlavo.xhome.services.DeviceEventsService;
import com.zenlavo.xhome.services.ENUM;
import com.zenlavo.xhome.services.HttpServiceManager;
import com.zenlavo.xhome.services.ServiceListener;
import com.zenlavo.xhome.utils.Constants;
import com.zenlavo.xhome.utils.Global;
import com.zenlavo.xhome.widgets.SimpleDialog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

public class RoomManageActivity extends BaseDrawerActivity {

    LinearLayout addroom_layout;
    GridView room_list;

    /**
     * Position and room of the last long press, read later by the delete dialog and by both delete
     * callbacks.
     */
    int deleted_position;
    RoomModel deleted_room;
    RoomAdapter room_adapter;
    /**
     * Backing list for the grid; the click handlers index it with the grid position they receive.
     */
    ArrayList<RoomModel> rooms = new ArrayList<>();
    SimpleDialog delete_dialog;
    DeleteRoomListener delete_listener;
    HttpServiceManager serviceManager;
    ProgressDialog progressDialog;

    /**
     * Request code for the room-create screen, matched in onActivityResult.
     */
    final int ROOM_CREATE = 101;

    DeviceEventsService service;
    /**
     * Once bound, the service is stored and the activity subscribes to its events; a disconnect
     * changes nothing here.
     */
    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            DeviceEventsService.EventsBinder binder = (DeviceEventsService.EventsBinder) service;
            RoomManageActivity.this.service = binder.getService(RoomManageActivity.this);
            subscribeForEvents();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    };

    private void subscribeForEvents() {
        service.subscribeForEvents(new DeviceEventsService.EventsListener() {
            @Override
            public void onEventAvailable(String msg) {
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
                        updateRooms();
                        initListeners();
                    }
                });
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // Rebuilding on each resume picks up any change made to the global room map while this
        // screen was in the background.
        updateRooms();

        // Binding happens on every resume and is undone in onPause, so the events subscription
        // lasts only while the screen is in the foreground.
        Intent intent = new Intent(this, DeviceEventsService.class);
        bindService(intent, connection, Context.BIND_AUTO_CREATE);

    }

    @Override
    protected void onPause() {
        super.onPause();

        // the service may not be connected yet
        if (service != null) {
            // Unsubscribing before unbinding stops data updates from rebuilding a grid that is no
            // longer shown.
            service.unsubscribeEvents();
        }
        unbindService(connection);

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout goes into the drawer base's content container, so views can only be bound
        // after this call.
        getLayoutInflater().inflate(R.layout.activity_room_manage, contentLayout);

        drawerSetCheckedItem(R.id.nav_room_manager);

        bindViews();

        initListeners();
        updateRooms();
    }


    private void bindViews() {
        addroom_layout = findViewById(R.id.addroom_layout);
        room_list = findViewById(R.id.room_list);
    }

    /**
     * Rebuilds rooms from the global map, in the map's iteration order, and gives the grid a new
     * adapter. When the map is empty it returns right after clearing rooms and telling the grid.
     */
    private void updateRooms() {

        if(rooms.size() > 0)    rooms.clear();
        if(Global.roomList.size() <= 0) {
            if (room_adapter != null) room_adapter.notifyDataSetChanged();
            return;
        }

        Iterator<Map.Entry<String, RoomModel>> roomiter = Global.roomList.entrySet().iterator();

        while (roomiter.hasNext()) {
            Map.Entry<String, RoomModel> mentry = roomiter.next();
            RoomModel current_room = mentry.getValue();
            rooms.add(current_room);
        }

        // Each rebuild makes a new adapter and attaches it, instead of notifying the old one.
        room_adapter = new RoomAdapter(RoomManageActivity.this, rooms);
        room_list.setAdapter(room_adapter);
    }

    private void initListeners() {

        // The delete flow uses serviceManager, so this method must have run before any delete;
        // onCreate makes sure it has.
        serviceManager = HttpServiceManager.getInstance();
        delete_listener = new DeleteRoomListener();

        addroom_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(RoomManageActivity.this, RoomCreateActivity.class);
                startActivityForResult(intent, ROOM_CREATE);
                overridePendingTransition(R.anim.slide_in1, R.anim.slide_out1);
            }
        });

        room_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The room is passed on through the global current room, and the intent carries no
                // extras.
                Global.current_room = rooms.get(position);
                Intent intent = new Intent(RoomManageActivity.this, RoomDetailActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in1, R.anim.slide_out1);
            }
        });

        room_list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                Vibrator vib = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
                vib.vibrate(500);
                // The room itself is kept for the dialog's OK handler and the delete callback,
                // since a data update may rebuild rooms in another order before they run.
                deleted_position = position;
                deleted_room = rooms.get(position);
                showDeleteDialog();
                // Returning true consumes the long press, so no normal item click follows the 500
                // ms vibration.
                return true;
            }
        });

    }


    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result other than OK, such as a cancelled create screen, leaves the list as it is;
        // onResume, which runs on return, rebuilds it anyway.
        if (resultCode != RESULT_OK) return;
        if(requestCode == ROOM_CREATE) {
            updateRooms();
        }
    }

    class DeleteRoomListener implements SimpleDialog.Simplelistener 
    {
        @Override
        public void onOkButtonPressed(int type) {
            // The progress dialog stays up until a delete callback calls dismissProgress.
            progressDialog = ProgressDialog.show(RoomManageActivity.this, "", "Deleting Room...");
            // The server call names the room only by its title, taken from the room saved at the
            // long press.
            serviceManager.deleteRoom(deleted_room.title, delete_service);
        }

    }

    ServiceListener delete_service = new ServiceListener() {
        @Override
        public void OnSuccess(Object data, ENUM.SERVICE_TYPE miservicetype) {
            // A data update since the long press holds the room as a new model under the same
            // title. Removing it changes the shared rooms list, so the adapter is notified
            // straight away.
            RoomModel current_room = Global.roomList.containsKey(deleted_room.title) ? Global.roomList.get(deleted_room.title) : deleted_room;
            rooms.remove(current_room);
            room_adapter.notifyDataSetChanged();
            // Each target names a device by gateway, device and channel; for example, gateway uid
            // 3, device uid 12 and channel 1 give the key "3.12.1". A matching device has its
            // description blanked, and a target with no entry in the device list is skipped.
            for(int i=0; i<current_room.targetlist.size(); i++) {
                TargetModel target = current_room.targetlist.get(i);

                String key = String.format("%d.%d.%d", Global.gateway_uid, target.dev_uid, target.ch_id);
                if(Global.deviceList.containsKey(key)) {
                    Global.deviceList.get(key).desc = "";
                }
            }
            // The global map is keyed by title, so the room is removed under the same key that was
            // sent to the server.
            Global.roomList.remove(current_room.title);
            // return the room's camera to the standalone camera list
            if(current_room.camera != null) {
                // The camera was listed under the room's title; that entry is dropped, and the
                // camera is listed again under a name chosen below.
                Global.cameraList.remove(current_room.title);
                final CameraModel cameraModel = current_room.camera;
                Boolean bsuccess = false;
                // A camera in the duplicated list with the same uid supplies the name to restore,
                // and the camera service is refreshed; the search stops at the first match.
                for(CameraModel model: Global.duplicatedCameraList) {
                    if(model.uid.equals(cameraModel.uid)) {
                        cameraModel.name = model.name;
                        Global.cameraList.put(cameraModel.name, cameraModel);
                        bsuccess = true;
                        Global.cameraService.updateCameras();
                        break;
                    }
                }
                if(!bsuccess) {
                    // With no match, the camera is registered with the server as "Camera" and
                    // listed under that name only after that call succeeds; both callbacks do
                    // their work through runOnUiThread.
                    serviceManager.AddCamera("Camera", cameraModel.uid, cameraModel.password, new ServiceListener() {
                        @Override
                        public void OnSuccess(Object data, final ENUM.SERVICE_TYPE service_type) {
                            RoomManageActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    cameraModel.name = "Camera";
                                    Global.cameraList.put(cameraModel.name, cameraModel);
                                    Global.cameraService.updateCameras();
                                }
                            });
                        }

                        @Override
                        public void OnFailed(final ENUM.SERVICE_TYPE service_type) {
                            RoomManageActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // On failure the camera is not listed again, but the camera
                                    // service is still refreshed.
                                    dismissProgress();
                                    Global.cameraService.updateCameras();
                                }
                            });
                        }
                    });
                }
            }
            // The progress dialog closes here without waiting for the camera registration above.
            dismissProgress();
       }

        @Override
        public void OnFailed(ENUM.SERVICE_TYPE miservicetype) {
            // On failure nothing is removed, so the room stays in the grid and in the global map.
            dismissProgress();

            Toast.makeText(RoomManageActivity.this, "Room Delete Failure.", Toast.LENGTH_LONG).show();
        }
    };

    private void showDeleteDialog() {
        // The pressed item stays checked while the dialog is open, and the dialog title is read
        // from that same position in rooms.
        room_list.setItemChecked(deleted_position, true);
        delete_dialog = new SimpleDialog(RoomManageActivity.this, Constants.DELETE_ROOM, rooms.get(deleted_position).title);
        delete_dialog.showDialog();
        // The listener is attached after the dialog is shown; OK leads to
        // DeleteRoomListener.onOkButtonPressed.
        delete_dialog.setListener(delete_listener);
    }


    private void dismissProgress() {
        // The null check covers calls made before any delete started; the isShowing check makes a
        // second call, such as from the camera failure path after the success path already closed
        // the dialog, harmless.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

}
