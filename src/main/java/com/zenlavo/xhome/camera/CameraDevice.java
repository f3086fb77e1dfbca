/*
 * Wraps one MyCamera P2P session per device uid and acts as its IOTC listener, turning each
 * callback into a Message on a caller-supplied Handler whose Bundle carries the uid. The usual
 * order is start(handler), which sets the handler, then registerP2PCamera (listener, connect,
 * start, initial requests), then startP2PCameraInThread (startShow on a worker thread).
 * stopP2PCameraInThread unregisters, stops and disconnects, and can run registration again for a
 * reconnect. Each CameraSensorView made by createCameraSensorView is tracked, so every frame turns
 * its breath indicator on and every stop turns it off. The view switches between a live Monitor
 * attached to the camera and a still snapshot.
 */
package com.zenlavo.xhome.camera;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IRegisterIOTCListener;
import com.tutk.IOTC.Monitor;
import com.zenlavo.xhome.R;
import com.zenlavo.xhome.activity.camera.CameraViewActivity;
import com.zenlavo.xhome.models.CameraModel;
import com.zenlavo.xhome.utils.Constants;
import com.zenlavo.xhome.utils.Global;

import java.util.ArrayList;

public class CameraDevice implements IRegisterIOTCListener {

    public static final String TAG = "CameraDevice";
    public static final String ACCOUNT = "account";
    /**
     * Same string as the literal "uid" keys in the other callbacks, so a receiver reads the uid
     * with one key from every message.
     */
    public static final String UID = "uid";
    public static final String PASSWORD = "password";
    public static final String NAME = "name";

    /**
     * The session, channel and ioctl callbacks also put SDK codes in what, so a receiver tells
     * those messages from these two only by value.
     */
    public static final int STS_CHANGE_CHANNEL_STREAMINFO = 99;
    public static final int RECEIVE_FRAME_DATA = 100;
    /**
     * Static, so frame callbacks from every CameraDevice instance run one at a time.
     */
    private static final Object lockObj = new Object();
    public String name, uid, account, password, room_title;
    public Bitmap snapshot;
    /**
     * Cleared by startP2PCameraInThread and by a failed snapshot, set by the next frame, and
     * reported in frame info as receivedCompleteFrame.
     */
    public boolean received = false;
    private Handler handler;
    private Context ctx;
    private int mVideoWidth;
    private int mVideoHeight;
    private MyCamera camera;
    /**
     * Set by stopP2PCameraInThread and cleared by startP2PCameraInThread, so it is false again
     * once a reconnect has restarted streaming.
     */
    private boolean isReconnect = false;
    private CameraSensorView cameraSensorView;
    /**
     * Private and never reassigned, so every show, snapshot and channel filter in this class uses
     * channel 0.
     */
    private int selectedChannel = 0;
    /**
     * Views are appended and never removed; breath start and stop reach every view ever created
     * for this device.
     */
    private ArrayList<CameraSensorView> mRegisteredCameraViews = new ArrayList<>();

    public CameraDevice(Context ctx) {
        this(ctx, "", "", "", "", "");
    }

    public CameraDevice(Context ctx, String name, String uid, String password) {
        // Defaults the account to "admin" and leaves room_title empty.
        this(ctx, name, uid, "admin", password, "");
    }

    public CameraDevice(
            Context ctx,
            String name, String uid, String account, String password,
            String room_title) {
        this.ctx = ctx;
        this.name = name;
        this.uid = uid;
        this.account = account;
        this.password = password;
        this.room_title = room_title;
        // The camera is created here and never replaced for the life of this object.
        camera = new MyCamera(name, uid, account, password);
    }

    /**
     * Passes true, so the session is torn down and then registered and started again.
     */
    public void reconnectCamera() {
        stopP2PCameraInThread(true);
    }

    public MyCamera getCamera() {
        return camera;
    }


    public int getSelectedChannel() {
        return selectedChannel;
    }

    public Handler getHandler() {
        return handler;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public CameraSensorView createCameraSensorView(Context ctx) {
        // Also replaces ctx, which receiveFrameData casts to Activity, so the context passed here
        // decides where breath updates are posted.
        this.ctx = ctx;
        cameraSensorView = new CameraSensorView(ctx, this);
        addCameraViewToTrack(cameraSensorView);
        return cameraSensorView;
    }

    public CameraSensorView getCameraSensorView() {
        // Returns the most recently created view, or null if none has been created yet.
        if (cameraSensorView != null) return cameraSensorView;
        return null;
    }

    private void addCameraViewToTrack(CameraSensorView sensorView) {
        mRegisteredCameraViews.add(sensorView);
    }


    public Bitmap getSnapShot() {
        // If the camera gives no frame, the previous snapshot is returned and received is cleared,
        // so the next frame counts as a first frame again.
        if (camera == null) return snapshot;
        Bitmap bmp = camera.Snapshot(selectedChannel);
        if (bmp != null) {
            snapshot = Bitmap.createBitmap(bmp);
        } else {
            received = false;
        }
        return snapshot;
    }

    public void registerP2PCamera() {
        // The listener is registered on every call, but connect, start and the three requests are
        // sent only when no session is connected.
        camera.registerIOTCListener(this);
        if (!camera.isSessionConnected()) {
            camera.connect(uid);
            camera.start(0, account, password);
            camera.sendIOCtrl(0, 816, AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoReq.parseContent());
            camera.sendIOCtrl(0, 808, AVIOCTRLDEFs.SMsgAVIoctrlGetSupportStreamReq.parseContent());
            camera.sendIOCtrl(0, 810, AVIOCTRLDEFs.SMsgAVIoctrlGetSupportStreamReq.parseContent());
            camera.LastAudioMode = 1;
        }
    }


    public void start(Handler handler) {
        // The handler is set before connecting, so callbacks fired during connect already find it.
        setHandler(handler);
        registerP2PCamera();
        startP2PCameraInThread();
    }

    public void startP2PCameraInThread() {
        // startShow runs on a new thread, while received and isReconnect are reset on the calling
        // thread at once, possibly before the show has begun.
        new Thread() {
            public void run() {
                if (handler == null) {
                    // A missing handler is only logged; the show still starts and later callbacks
                    // simply send nothing.
                    Log.e("IOTCamera", "startP2PCameraInThread " + "CameraDevice Handle Should Not Be Null");
                }
                if (camera != null) {
                    camera.startShow(selectedChannel);
                }
            }
        }.start();
        received = false;
        isReconnect = false;
    }

    public void stopP2PCameraInThread() {
        stopP2PCameraInThread(false);
    }

    public void stopP2PCameraInThread(boolean isReconnect) {
        this.isReconnect = isReconnect;
        if (camera != null) {
            // The listener is removed before stopShow and disconnect, so no callback reaches this
            // object during teardown.
            camera.unregisterIOTCListener(this);
            camera.stopShow(selectedChannel);
            camera.disconnect();
        }

        // On reconnect, registration and the show restart right after the disconnect; the loop
        // below still turns every indicator red until the next frame.
        if (isReconnect) {
            registerP2PCamera();
            startP2PCameraInThread();
        }
        try {
            // Exceptions from the views are caught, so the disconnect above always stands.
            for (CameraSensorView sensorView : mRegisteredCameraViews) {
                sensorView.stopBreath();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void receiveFrameData(final Camera camera, int sessionChannel, Bitmap bmp) {
        synchronized (lockObj) {
            if (bmp == null) return;
            // Frames whose camera uid differs from this device's uid are dropped.
            if (!(((MyCamera) camera).getUID().equals(uid))) return;

            // Stored so the next receiveFrameInfo can report the size; both stay 0 until a frame
            // arrives.
            mVideoWidth = bmp.getWidth();
            mVideoHeight = bmp.getHeight();
            // A RECEIVE_FRAME_DATA message carrying only the uid is sent for every accepted frame.
            if (handler != null) {
                Bundle bundle = new Bundle();
                bundle.putString(UID, uid);
                Message msg = handler.obtainMessage();
                msg.what = RECEIVE_FRAME_DATA;
                msg.setData(bundle);
                handler.sendMessage(msg);
            }
            try {
                // A context that is not an Activity throws here and is caught below, which skips
                // the breath updates, but the handler message has already been sent.
                Activity activity = (Activity) ctx;
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        // Posted for every frame; startBreathDevice returns at once when already
                        // breathing, so only the first post changes anything.
                        for (CameraSensorView sensorView : mRegisteredCameraViews) {
                            sensorView.startBreath();
                        }
                    }
                });
                // Only the first frame after a reset flips received to true.
                if (!received) {
                    received = true;
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void receiveFrameInfo(Camera camera, int sessionChannel, long bitRate, int frameRate, int onlineNm, int frameCount, int incompleteFrameCount) {
        if (handler == null) return;
        // Frame info for any channel other than the selected one is ignored.
        if (sessionChannel != selectedChannel) return;

        Bundle bundle = new Bundle();
        // This message uses the key "avChannel", while receiveChannelInfo and receiveIOCtrlData
        // use "sessionChannel".
        bundle.putInt("avChannel", sessionChannel);
        bundle.putInt("frameRate", frameRate);
        bundle.putLong("bitRate", bitRate);
        bundle.putInt("onlineNm", onlineNm);
        bundle.putInt("frameCount", frameCount);
        bundle.putInt("mVideoWidth", mVideoWidth);
        bundle.putInt("mVideoHeight", mVideoHeight);
        bundle.putInt("incompleteFrameCount", incompleteFrameCount);
        bundle.putString("uid", uid);
        bundle.putBoolean("receivedCompleteFrame", received);
        bundle.putString("connectionType", camera.mConnectionType);
        Message msg = handler.obtainMessage();
        msg.what = STS_CHANGE_CHANNEL_STREAMINFO;
        msg.setData(bundle);
        handler.sendMessage(msg);
    }

    @Override
    public void receiveSessionInfo(Camera camera, int resultCode) {
        if (handler == null) return;
        Bundle bundle = new Bundle();
        bundle.putString("uid", uid);
        Message msg = handler.obtainMessage();
        // The SDK result code becomes what directly, and session results are not filtered by
        // channel.
        msg.what = resultCode;
        msg.setData(bundle);
        handler.sendMessage(msg);
    }

    @Override
    public void receiveChannelInfo(Camera camera, int sessionChannel, int resultCode) {
        if (handler == null) return;
        if (sessionChannel != selectedChannel) return;
        Bundle bundle = new Bundle();
        bundle.putInt("sessionChannel", sessionChannel);
        bundle.putString("uid", uid);
        Message msg = handler.obtainMessage();
        msg.what = resultCode;
        msg.setData(bundle);
        handler.sendMessage(msg);
    }

    @Override
    public void receiveIOCtrlData(Camera camera, int sessionChannel, int avIOCtrlMsgType, byte[] data) {
        if (handler == null) return;
        Bundle bundle = new Bundle();
        bundle.putInt("sessionChannel", sessionChannel);
        bundle.putByteArray("data", data);
        bundle.putString("uid", uid);
        Message msg = handler.obtainMessage();
        msg.what = avIOCtrlMsgType;
        msg.setData(bundle);
        handler.sendMessage(msg);
    }

    /**
     * Frame layout holding a snapshot ImageView, a Monitor and a BreathView, switched between a
     * live view and a still view. displayMode tracks what is shown, while mode only decides what a
     * click on the monitor does.
     */
    public static class CameraSensorView extends RelativeLayout {
        public static final int SNAPSHOT_MODE = 0;
        public static final int MONITOR_MODE = 1;
        boolean initialised = false;
        private Monitor monitor = null;
        private ImageView snapshotImg;
        private BreathView breathView;
        /**
         * -1 matches neither mode constant, so the first call to either change method does the
         * full switch.
         */
        private int displayMode = -1;
        private Context ctx;
        private CameraDevice mCameraDevice;
        private AttributeSet attrs;
        private int mode = SNAPSHOT_MODE;


        /**
         * Views inflated from XML get no CameraDevice; only the device-taking constructor sets
         * mCameraDevice, which the click action, snapshot and attach steps use.
         */
        public CameraSensorView(Context context, AttributeSet attrs) {
            super(context, attrs);
            this.attrs = attrs;
            this.ctx = context;
            initView(context);
        }

        public CameraSensorView(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
            this.ctx = context;
            this.attrs = attrs;
            initView(context);
        }

        public CameraSensorView(Context context, CameraDevice device) {
            super(context);
            this.ctx = context;
            this.mCameraDevice = device;
            initView(context);
        }

        public void setMode(int mode) {
            this.mode = mode;
        }

        public void startBreath() {
            breathView.startBreathDevice();
        }

        public void stopBreath() {
            breathView.stopBreathDevice();
        }

        public void hideBreath() {
            breathView.setVisibility(GONE);
        }

        public void disableGesture() {
            monitor.setEnabled(false);
        }

        private void initView(Context ctx) {
            this.ctx = ctx;
            View v = LayoutInflater.from(ctx).inflate(R.layout.view_camera_sensor_view, null);
            snapshotImg = v.findViewById(R.id.snapshotImg);
            monitor = v.findViewById(R.id.monitor);
            monitor.setZOrderMediaOverlay(true);
            breathView = v.findViewById(R.id.breath_view);
            // FILL_PARENT both ways, so the inflated layout covers this whole view.
            RelativeLayout.LayoutParams layoutParams = new LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
            v.setLayoutParams(layoutParams);
            monitor.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // mode 32 opens the full camera view
                    if (mode == Constants.CAMERA_LIST_CLICK) {
                        Global.cameraMode = Constants.CAMERA_LIST_CLICK;
                        // The chosen camera is stored in Global before the activity is started.
                        Global.selectedCamera = new CameraModel(mCameraDevice.uid, mCameraDevice.password, mCameraDevice.name);
                        Intent openCameraVideoIntent = new Intent(ctx, CameraViewActivity.class);
                        ctx.startActivity(openCameraVideoIntent);
                    }
                }
            });
            addView(v, layoutParams);
            // Runs after addView, so the views it styles are already part of this layout.
            initViewStep2(ctx);
        }

        public void initViewStep2(Context context) {
            // The initialised flag makes repeated calls do nothing.
            if (initialised) return;
            this.ctx = context;
            snapshotImg.setBackgroundColor(Color.BLACK);
            snapshotImg.setScaleType(ImageView.ScaleType.FIT_CENTER);
            monitor.bringToFront();
            initialised = true;
        }

        public CameraDevice getCameraDevice() {
            return mCameraDevice;
        }

        public Monitor changeToMonitor() {
            // Returns null when already monitoring, so a caller gets the Monitor only on the call
            // that switches.
            if (displayMode == MONITOR_MODE) {
                return null;
            }
            displayMode = MONITOR_MODE;
            monitor.setVisibility(View.VISIBLE);
            snapshotImg.setVisibility(View.INVISIBLE);
            monitor.bringToFront();
            attachCamera();
            return monitor;
        }

        public void changeToSnapshot() {
            if (displayMode != SNAPSHOT_MODE) {
                displayMode = SNAPSHOT_MODE;
                deattachCamera();
                monitor.setVisibility(View.INVISIBLE);
                snapshotImg.setVisibility(View.VISIBLE);
            }
            // The image is refreshed on every call, even when the view is already in snapshot
            // mode.
            snapshotImg.setImageBitmap(mCameraDevice.getSnapShot());
        }

        public void attachCamera() {
            // Detaching first means a repeated attach never leaves an earlier binding in place;
            // zoom is capped at 3x.
            monitor.deattachCamera();
            monitor.setMaxZoom(3f);
            if (mCameraDevice.getCamera() != null) {
                monitor.attachCamera(mCameraDevice.getCamera(), mCameraDevice.getSelectedChannel());
            } else {
                Log.e("CamereDevice", "null camera??");
            }
        }

        public void deattachCamera() {
            monitor.deattachCamera();
        }

        @Override
        protected void onDetachedFromWindow() {
            super.onDetachedFromWindow();
            // Leaving the window switches back to snapshot, which also detaches the camera from
            // the Monitor.
            changeToSnapshot();
        }
    }
}
