/*
 * Lists the cameras in Global.cameraList, followed by one trailing "add camera" row, and drives
 * opening, adding, deleting and room-assigning of cameras through HttpServiceManager calls.
 * onCreate builds the rows from a copy of Global.cameraList. onResume binds DeviceEventsService,
 * and once that connection is made a data-update event rebuilds the list. Each server call shows
 * progressDialog, and its success callback updates Global.cameraList, the local values list and,
 * where needed, Global.roomList. A camera counts as belonging to a room when a key of
 * Global.roomList equals the camera's name; deleting, saving and the ASSIGN button all use that
 * test.
 */
package com.zenlavo.xhome.activity.mainview;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.zenlavo.xhome.R;
import com.zenlavo.xhome.activity.BaseDrawerActivity;
import com.zenlavo.xhome.activity.camera.CameraViewActivity;
import com.zenlavo.xhome.activity.common.RoomShowActivity;
import com.zenlavo.xhome.camera.CameraDevice;
import com.zenlavo.xhome.models.CameraModel;
import com.zenlavo.xhome.services.DeviceEventsService;
import com.zenlavo.xhome.services.ENUM;
import com.zenlavo.xhome.services.HttpServiceManager;
import com.zenlavo.xhome.services.ServiceListener;
import com.zenlavo.xhome.utils.Constants;
import com.zenlavo.xhome.utils.Global;
import com.zenlavo.xhome.widgets.AddCameraDialog;
import com.zenlavo.xhome.widgets.SimpleDialog;

import java.util.ArrayList;
import java.util.Set;

public class CameraListActivity extends BaseDrawerActivity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    private ListView listView;
    /**
     * Row i of the list is values.get(i), and row values.size() is the add row. The adapter holds
     * this same list object, so adds and removes made here show up after notifyDataSetChanged.
     */
    private ArrayList<CameraModel> values;
    private CameraListAdapter adapter;

    private ProgressDialog progressDialog;
    private AddCameraDialog cameraDialog;
    private SimpleDialog deleteCameraDialog;

    private HttpServiceManager serviceManager = HttpServiceManager.getInstance();

    /**
     * Stays null until the binding connects, which is why onPause checks it before unsubscribing.
     */
    DeviceEventsService service;
    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The subscription is made here rather than in onResume because the service reference
            // exists only once the connection has been made.
            service = ((DeviceEventsService.EventsBinder) binder).getService(CameraListActivity.this);
            subscribeForEvents();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    };

    private void subscribeForEvents() {
        service.subscribeForEvents(new DeviceEventsService.EventsListener() {
            @Override
            public void onEventAvailable(String deviceid) {
                CameraListActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                    }
                });
            }

            @Override
            public void onDataUpdate() {
                // The rebuild is posted to the UI thread because it replaces the adapter on
                // listView. initContents makes a new values list and a new adapter, so earlier
                // references to either no longer match what is shown.
                CameraListActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        initContents();
                        initListener();
                        adapter.notifyDataSetChanged();
                    }
                });

            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Undoes onResume in reverse order: the subscription is dropped before the binding is
        // released. service is still null when the binding has not connected yet.
        if (service != null) {
            service.unsubscribeEvents();
        }
        unbindService(connection);
    }

    @Override
    public void onResume() {
        super.onResume();
        // BIND_AUTO_CREATE creates the service if it is not already running. The binding is paired
        // with unbindService in onPause, so each resume binds once.
        this.bindService(new Intent(this, DeviceEventsService.class), connection, BIND_AUTO_CREATE);
        // Redraws the rows so that changes made to Global.roomList while another screen was on top
        // show up; getView re-reads the assigned state on every bind.
        adapter.notifyDataSetChanged();
    }

    /**
     * Asks Global.cameraService to update and then redraws the rows; it does not rebuild values,
     * so callers change values themselves first.
     */
    public void updateCameraList() {
        Global.cameraService.updateCameras();
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout goes into contentLayout from BaseDrawerActivity, so listView can only be
        // looked up after this call.
        getLayoutInflater().inflate(R.layout.activity_main_cameralist, contentLayout);

        listView = findViewById(R.id.camera_list);

        drawerSetCheckedItem(R.id.nav_camera);

        // Must run after listView is found, because initContents sets the adapter on it.
        initContents();
        initListener();
    }

    public void initContents() {

        // A copy of the map's values: later changes to values do not reach Global.cameraList,
        // which is why the save and delete callbacks update both.
        values = new ArrayList<>(Global.cameraList.values());

        adapter = new CameraListAdapter(this, values);
        listView.setAdapter(adapter);
    }

    public void initListener() {

        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // parseActivityResult returns null for results that are not scans; those fall through to
        // super.
        IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if (scanResult != null) {
            if (scanResult.getContents() == null) {
                Toast.makeText(this, "QR Code scan cancelled.", Toast.LENGTH_LONG).show();
            } else {
                // The scanned text is used only while the add dialog is still showing; otherwise
                // it is dropped.
                if (cameraDialog != null) {
                    if (cameraDialog.isShowing() == true) {
                        cameraDialog.QRcodeSetText(scanResult.getContents());
                    }
                }
            }
            return;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // The add row has no model. Returning false leaves the long click unconsumed, so it gets
        // no delete dialog.
        if (position == values.size()) return false;
        showDeleteCameraDialog(values.get(position));
        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (position == values.size()) return;
        // The chosen camera reaches CameraViewActivity through Global.selectedCamera, not through
        // an Intent extra.
        Global.selectedCamera = values.get(position);
        Intent intent = new Intent(this, CameraViewActivity.class);
        CameraListActivity.this.startActivity(intent);
    }

    private void showAddCameraDialog() {

        cameraDialog = new AddCameraDialog(this);
        cameraDialog.showDialog();

        cameraDialog.setListener(new AddCameraDialog.AddCameraListener() {
            @Override
            public void onOkButtonPressed(CameraModel model) {
                saveCamera(model);
            }
        });

    }

    private void showDeleteCameraDialog(final CameraModel model) {
        boolean addCameraToRoom = false;

        // For example, a camera named "Kitchen" while a room key "Kitchen" exists gets
        // DELETE_CAMERA_FROM_ROOM; otherwise it gets DELETE_CAMERA.
        for (String key : Global.roomList.keySet()) {
            if (key.equals(model.name)) {
                addCameraToRoom = true;
                break;
            }
        }

        int mode = Constants.DELETE_CAMERA;
        if (addCameraToRoom == true) mode = Constants.DELETE_CAMERA_FROM_ROOM;

        deleteCameraDialog = new SimpleDialog(this, mode, model.name);
        deleteCameraDialog.showDialog();

        deleteCameraDialog.setListener(new SimpleDialog.Simplelistener() {
            @Override
            public void onOkButtonPressed(int mode) {
                if (mode == Constants.DELETE_CAMERA_FROM_ROOM) {
                    deleteCameraFromRoom(model);
                } else {
                    deleteCamera(model);
                }
            }
        });
    }

    private void saveCamera(final CameraModel model) {

        // Both callbacks below dismiss this dialog, whether the request succeeds or fails.
        progressDialog = ProgressDialog.show(this, "", "Saving Camera...");

        boolean addCameraToRoom = false;

        for (String key : Global.roomList.keySet()) {
            if (key.equals(model.name)) {
                addCameraToRoom = true;
                break;
            }
        }

        // Copied into a final variable so the anonymous listener can read it.
        final boolean finalAddCameraToRoom = addCameraToRoom;
        ServiceListener saveCameraListener = new ServiceListener() {
            @Override
            public void OnSuccess(Object obj, ENUM.SERVICE_TYPE serviceType) {
                CameraListActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();

                        // Global.cameraList is keyed by name, so saving under a name already
                        // present replaces that entry, while values gains a new row either way.
                        Global.cameraList.put(model.name, model);
                        values.add(model);
                        updateCameraList();
                        adapter.notifyDataSetChanged();
                        if (finalAddCameraToRoom == true) {
                            // The room whose key equals the camera's name now points at the saved
                            // model.
                            Global.roomList.get(model.name).camera = model;
                        }
                    }
                });


            }

            @Override
            public void OnFailed(ENUM.SERVICE_TYPE serviceType) {
                CameraListActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                    }
                });

            }
        };

        // When a room shares the camera's name, the camera is sent as a room camera; otherwise it
        // is sent as a standalone camera.
        if (addCameraToRoom == true) {
            serviceManager.AddCameraToRoom(model.name, model.uid, model.password, saveCameraListener);
        } else {
            serviceManager.AddCamera(model.name, model.uid, model.password, saveCameraListener);
        }

    }

    private void deleteCamera(final CameraModel cameraModel) {
        progressDialog = ProgressDialog.show(this, "", "Deleting Camera...");
        // The server deletes by uid. Locally the entry is removed from Global.cameraList by name
        // and from values by equals.
        serviceManager.DeleteCamera(cameraModel.uid, new ServiceListener() {
            @Override
            public void OnSuccess(Object obj, ENUM.SERVICE_TYPE serviceType) {
                CameraListActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        Global.cameraList.remove(cameraModel.name);
                        values.remove(cameraModel);
                        updateCameraList();
                    }
                });
            }

            @Override
            public void OnFailed(ENUM.SERVICE_TYPE serviceType) {
                CameraListActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                    }
                });
            }
        });
    }

    /**
     * Detaches the camera from its room and then tries to keep it as a standalone camera. It takes
     * the name of an entry in Global.duplicatedCameraList with the same uid, or else registers it
     * again on the server as "Camera".
     */
    private void deleteCameraFromRoom(final CameraModel cameraModel) {
        progressDialog = ProgressDialog.show(this, "", "Deleting Camera From Room...");
        serviceManager.DeleteCameraFromRoom(cameraModel.name, new ServiceListener() {
            @Override
            public void OnSuccess(Object obj, ENUM.SERVICE_TYPE serviceType) {
                CameraListActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        Global.cameraList.remove(cameraModel.name);
                        values.remove(cameraModel);

                        // The room is found by the camera's old name, so this runs before any
                        // rename below.
                        Global.roomList.get(cameraModel.name).camera = null;

                        Boolean isFindCameraWithSameId = false;
                        // Only the first entry with a matching uid is used. For example, a
                        // duplicate named "Garage" renames this model to "Garage" and stores it
                        // back under that key.
                        for (CameraModel camera : Global.duplicatedCameraList) {
                            if (camera.uid.equals(cameraModel.uid)) {
                                cameraModel.name = camera.name;
                                Global.cameraList.put(cameraModel.name, cameraModel);
                                values.add(cameraModel);

                                isFindCameraWithSameId = true;
                                break;
                            }
                        }

                        if (isFindCameraWithSameId == false) {
                            // On failure the camera stays removed and only the rows are redrawn.
                            // progressDialog has already been dismissed above, so this second
                            // request shows no progress.
                            serviceManager.AddCamera("Camera", cameraModel.uid, cameraModel.password, new ServiceListener() {
                                @Override
                                public void OnSuccess(Object obj, ENUM.SERVICE_TYPE serviceType) {
                                    CameraListActivity.this.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            cameraModel.name = "Camera";
                                            Global.cameraList.put(cameraModel.name, cameraModel);
                                            values.add(cameraModel);
                                            updateCameraList();
                                        }
                                    });
                                }

                                @Override
                                public void OnFailed(ENUM.SERVICE_TYPE serviceType) {
                                    CameraListActivity.this.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            updateCameraList();
                                        }
                                    });
                                }
                            });
                        } else {
                            updateCameraList();
                        }
                    }
                });
            }

            @Override
            public void OnFailed(ENUM.SERVICE_TYPE serviceType) {
                CameraListActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                    }
                });
            }
        });
    }


    /**
     * Guards against both a null dialog and one that is already closed, because
     * assignCameraListener may run after the activity has finished.
     */
    private void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
    }

    /**
     * Has two row types: camera rows at positions 0 to list.size()-1, and the add row at position
     * list.size().
     */
    private class CameraListAdapter extends BaseAdapter {

        Context context;
        ArrayList<CameraModel> list;

        public CameraListAdapter(Context context, ArrayList<CameraModel> list) {
            this.context = context;
            this.list = list;
        }

        @Override
        public int getCount() {
            // one extra row for the "add camera" item
            return list.size() + 1;
        }

        @Override
        public Object getItem(int i) {
            return list.get(i);
        }

        @Override
        public int getViewTypeCount() {
            // Two view types keep the ListView from recycling an add-row view into a camera row,
            // or the other way round, so the ViewHolder reads in getView get a view of the
            // expected layout.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            // For example, with 3 cameras, positions 0 to 2 are type 0 and position 3 is type 1.
            return position == list.size() ? 1 : 0;
        }

        @Override
        public long getItemId(int i) {

            return i;
        }

        @Override
        public View getView(final int position, View view, ViewGroup viewGroup) {
            if (position == list.size()) {
                ViewHolder holder;
                if (view == null) {
                    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    view = inflater.inflate(R.layout.item_camera_add, null);
                    holder = new ViewHolder();

                    holder.btn_assign_camera = view.findViewById(R.id.btn_assign_camera);

                    view.setTag(holder);
                } else {
                    holder = (ViewHolder) view.getTag();
                }

                // The listener is set again on every bind, including when a recycled view is
                // reused.
                holder.btn_assign_camera.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showAddCameraDialog();
                    }
                });

                return view;
            }


            ViewHolder holder;

            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.item_camera, null);
                holder = new ViewHolder();

                holder.camera_name = view.findViewById(R.id.camera_name);
                holder.camera_uid = view.findViewById(R.id.camera_uid);

                holder.text_assign = view.findViewById(R.id.text_assign);

                holder.btn_assign = view.findViewById(R.id.btn_assign);

                holder.camera_layout = view.findViewById(R.id.camera_layout);

                holder.btn_assign.setTag(getItem(position));
                view.setTag(holder);

            } else {
                holder = (ViewHolder) view.getTag();
            }

            // setTouchscreenBlocksFocus exists only from API level 21.
            if (Build.VERSION.SDK_INT >= 21) {
                holder.btn_assign.setTouchscreenBlocksFocus(true);
            }
            holder.camera_name.setText(list.get(position).name);
            holder.camera_uid.setText(list.get(position).uid);
            holder.btn_assign.setTag(list.get(position));

            // get assigned status
            final CameraModel model = list.get(position);

            boolean finalAssigned = false;

            Set<String> keys = Global.roomList.keySet();

            for (String key : keys) {
                if (key.equals(model.name)) {
                    finalAssigned = true;
                    break;
                }
            }

            // An assigned camera shows a navy button labelled "ASSIGNED"; an unassigned one shows
            // the selector drawable labelled "ASSIGN".
            if (finalAssigned) {
                holder.btn_assign.setBackgroundColor(ContextCompat.getColor(context, R.color.navy));
                holder.text_assign.setText("ASSIGNED");
            } else {
                holder.btn_assign.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.assign_selector));
                holder.text_assign.setText("ASSIGN");
            }

            // The assigned state is captured when the row is bound, so the click uses that state,
            // not a fresh lookup.
            final boolean alreadyAssigned = finalAssigned;
            holder.btn_assign.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // In ROOM_VIEW mode the camera is sent straight to Global.current_room on the
                    // server. Otherwise RoomShowActivity opens in CAMERA_ASSIGN mode so a room can
                    // be picked. Already-assigned cameras ignore the click in both modes.
                    if (Global.cameraMode == Constants.ROOM_VIEW) {
                        if (alreadyAssigned) {

                            return;
                        } else {

                            Global.current_camera = model;

                            progressDialog = ProgressDialog.show(CameraListActivity.this, "", "Assign to Room Now...");

                            serviceManager.AddCameraToRoom(Global.current_room.title, Global.current_camera.uid, Global.current_camera.password, assignCameraListener);

                            // The activity finishes right after sending the request;
                            // assignCameraListener handles the reply afterwards.
                            CameraListActivity.this.finish();
                        }

                    } else {

                        if (alreadyAssigned) return;

                        Global.current_camera = model;

                        Intent in = new Intent(CameraListActivity.this, RoomShowActivity.class);
                        in.putExtra("mode", Constants.CAMERA_ASSIGN);
                        CameraListActivity.this.startActivity(in);
                        CameraListActivity.this.overridePendingTransition(R.anim.slide_in1, R.anim.slide_out1);
                    }


                }
            });

            // A new CameraDevice is the fallback when no entry in Global.cameraDevicesList has
            // this uid; otherwise the first match is used.
            CameraDevice mCamera = new CameraDevice(context);
            for (CameraDevice camera : Global.cameraDevicesList) {
                if (model.uid.equals(camera.uid)) {
                    mCamera = camera;
                    break;
                }
            }
            CameraDevice.CameraSensorView camera_view = mCamera.createCameraSensorView(context);
            camera_view.changeToMonitor();
            camera_view.setMode(Constants.CAMERA_LIST_CLICK);
            // A recycled row still holds the previous camera's sensor view, so it is cleared
            // before the new one is added.
            holder.camera_layout.removeAllViews();
            holder.camera_layout.addView(camera_view);

            return view;
        }

        private class ViewHolder {
            public TextView camera_name;
            public LinearLayout btn_assign_camera;
            public TextView camera_uid;
            public TextView text_assign;
            public RelativeLayout btn_assign;
            public FrameLayout camera_layout;
        }
    }

    /**
     * Applies a successful room assignment to global state, renaming the camera to the room title
     * so the name-equals-room-key test sees it as assigned. For example, camera "Camera" assigned
     * to room "Hall" loses the "Camera" key, is renamed "Hall", is stored under "Hall", and
     * becomes the camera of room "Hall".
     */
    ServiceListener assignCameraListener = new ServiceListener() {
        @Override
        public void OnSuccess(Object obj, ENUM.SERVICE_TYPE serviceType) {
            dismissProgress();

            // Removal has to happen before the rename, since the map is keyed by the old name.
            Global.cameraList.remove(Global.current_camera.name);

            Global.current_camera.name = Global.current_room.title;
            Global.cameraList.put(Global.current_room.title, Global.current_camera);

            Global.roomList.get(Global.current_room.title).camera = Global.current_camera;

            Global.cameraService.updateCameras();
            CameraListActivity.this.finish();
        }

        @Override
        public void OnFailed(ENUM.SERVICE_TYPE serviceType) {
            dismissProgress();
            // Only the toast is posted to the UI thread; dismissProgress runs on whatever thread
            // calls OnFailed.
            CameraListActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(CameraListActivity.this, "Assign Camera to Room Failure", Toast.LENGTH_LONG).show();
                }
            });
        }
    };


}
