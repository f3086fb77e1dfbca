/*
 * Shows one camera's live stream with arrow and zoom buttons that send key codes to it.
 * initContent finds the camera in Global.cameraDevicesList by the uid of Global.selectedCamera, or
 * builds and registers a new device, then puts its sensor view into monitorLayout and switches it
 * to live mode, which yields the Monitor used by every control. onPause takes the view out and
 * onResume puts it back. onClick needs that Monitor to exist. The settings button shows or hides
 * the arrow layout. Header visibility follows Global.cameraMode and screen orientation.
 */
package com.zenlavo.xhome.activity.camera;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.tutk.IOTC.Monitor;
import com.zenlavo.xhome.R;
import com.zenlavo.xhome.camera.CameraDevice;
import com.zenlavo.xhome.models.CameraModel;
import com.zenlavo.xhome.utils.Constants;
import com.zenlavo.xhome.utils.Global;

public class CameraFragment extends Fragment implements View.OnClickListener{
    /**
     * Comes from the "mode" argument and only decides what a tap on the stream does; header and
     * toast logic read Global.cameraMode instead.
     */
    int mode;
    FrameLayout monitorMain;
    FrameLayout monitorLayout, arrowLayout;
    /**
     * Set only when a sensor view exists; while it is null, every control click ends in the "not
     * initialized" toast.
     */
    private Monitor monitor;
    CameraDevice cameraDevice;
    CameraDevice.CameraSensorView cameraSensorView;
    private Boolean zoomPressing = false;
    /**
     * Mirrors whether arrowLayout is visible, so the settings button can flip it.
     */
    private Boolean cameraControlMode = false;
    ImageView arrow_up, arrow_down, arrow_left, arrow_right, img_zoom_out, img_zoom_in;
    TextView text_zoom_in, text_zoom_out;
    private ImageView cameraSettings;

    Context mContext;

    public CameraFragment() {
        // Required empty public constructor
    }

    private static String TAG = "CameraFragment";
    private View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // rootView must be assigned before initView runs, because initContent reads the rootView
        // field rather than its argument.
        rootView = inflater.inflate(R.layout.fragment_smart_camera, container, false);
        // getArguments() must be non-null; a missing "mode" reads as 0.
        this.mode = getArguments().getInt("mode", 0);
        initView(rootView);
        // The hint appears only when cameraMode is none of these four values.
        if (Global.cameraMode != Constants.ROOM_DETAIL  && Global.cameraMode != Constants.CAMERA_LIST_CLICK && Global.cameraMode != Constants.DEVICE_VIEW && Global.cameraMode != Constants.ROOM_VIEW )
            Toast.makeText(mContext, "Tilt phone for full screen view ", Toast.LENGTH_SHORT).show();

        return rootView;
    }

    /**
     * A landscape orientation hides the header and portrait shows it; any other orientation leaves
     * it unchanged.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            /* landscape */
            rootView.findViewById(R.id.header).setVisibility(View.GONE);
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            rootView.findViewById(R.id.header).setVisibility(View.VISIBLE);
        }
    }

    @Override public void onResume() {
        super.onResume();
        // In ROOM_VIEW mode this hides the header again on every resume, after initContent has
        // shown it.
        if (Global.cameraMode == Constants.ROOM_VIEW) {
            rootView.findViewById(R.id.header).setVisibility(View.GONE);
        }
        // onPause took the sensor view out; put it back live.
        if (cameraSensorView != null && monitorLayout.getChildCount() == 0) {
            monitorLayout.addView(cameraSensorView);
            cameraSensorView.changeToMonitor();
        }
    }

    @Override
    public void onPause() {
        // The sensor view is taken out of the layout and switched to a snapshot; onResume adds it
        // back.
        if (cameraSensorView != null)
        {
            this.monitorLayout.removeAllViews();
            cameraSensorView.changeToSnapshot();
        }
        super.onPause();
    }

    private void initView(View v) {
        mContext = getActivity();
        monitorMain = v.findViewById(R.id.monitorMain);
        monitorLayout = v.findViewById(R.id.monitorLayout);
        arrowLayout = v.findViewById(R.id.arrow_layout);
        arrow_up = v.findViewById(R.id.arrow_up);
        arrow_down = v.findViewById(R.id.arrow_down);
        arrow_left =  v.findViewById(R.id.arrow_left);
        arrow_right =  v.findViewById(R.id.arrow_right);
        img_zoom_in = v.findViewById(R.id.img_zoom_in);
        img_zoom_out = v.findViewById(R.id.img_zoom_out);
        text_zoom_in = v.findViewById(R.id.text_zoom_in);
        text_zoom_out = v.findViewById(R.id.text_zoom_out);
        cameraSettings = v.findViewById(R.id.cameraSettings);
        // Leaves the sensor view as the only child, so the childCount test in onResume can tell
        // whether onPause removed it.
        monitorLayout.removeAllViews();
        initContent(v);
        initListener();
    }

    private void initListener() {
        arrow_left.setOnClickListener(this);
        arrow_right.setOnClickListener(this);
        arrow_up.setOnClickListener(this);
        arrow_down.setOnClickListener(this);
        img_zoom_in.setOnClickListener(this);
        img_zoom_out.setOnClickListener(this);
        cameraSettings.setOnClickListener(this);
    }

    private void showControls()
    {
        arrowLayout.setVisibility(View.VISIBLE);
    }

    private void hideControls()
    {
        arrowLayout.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    private void initContent(View v) {
        monitorLayout.removeAllViews();
        if (Global.cameraMode == Constants.ROOM_DETAIL || Global.cameraMode == Constants.DEVICE_VIEW)
            rootView.findViewById(R.id.header).setVisibility(View.GONE);
        else
            rootView.findViewById(R.id.header).setVisibility(View.VISIBLE);
        CameraModel model = Global.selectedCamera;
        // Matches on uid, and the first matching device wins.
        for ( CameraDevice dev : Global.cameraDevicesList)
            if (model.uid.equals(dev.uid)){
                cameraDevice = dev;
                break;
            }

        // cameraDevice is null only on this instance's first view creation. A camera not yet known
        // gets a device with user "admin" and the model's password, and it is added to the shared
        // list so later fragments reuse it.
        if (cameraDevice == null) {
            cameraDevice = new CameraDevice(getActivity(), model.name, model.uid, "admin", model.password, model.name);
            cameraDevice.createCameraSensorView(getActivity());
            Global.cameraDevicesList.add(cameraDevice);
        }
        ((TextView)v.findViewById(R.id.textView4)).setText(cameraDevice.name);
        // May return null; in that case nothing is attached, monitor stays null, and the controls
        // only show the toast.
        cameraSensorView = cameraDevice.createCameraSensorView(getActivity());

        if (cameraSensorView != null)
        {
            monitorLayout.addView(cameraSensorView);
            monitor = cameraSensorView.changeToMonitor();
            monitor.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Checks this.mode, not Global.cameraMode. It sets Global.cameraMode to
                    // ROOM_VIEW before starting the activity, so CameraViewActivity.onResume
                    // forces landscape and hides its toolbar.
                    if (mode == Constants.ROOM_VIEW) {
                        Global.cameraMode = Constants.ROOM_VIEW;
                        Intent full_intent = new Intent(getActivity(), CameraViewActivity.class);
                        startActivity(full_intent);
                    }
                }
            });
        }
    }

    @Override
    public void onClick(View view) {
        if (monitor == null)
        {
            cameraNotInitialized();
            return;
        }
        // Arrows map to D-pad keys, zoom in maps to VOLUME_UP, and zoom out maps to VOLUME_DOWN.
        // These are the same codes the activity forwards from the hardware volume keys, so those
        // keys zoom too.
        switch (view.getId()) {
            case R.id.arrow_left:
                monitor.sendKeyCodeEvent(KeyEvent.KEYCODE_DPAD_LEFT);
                break;
            case R.id.arrow_right:
                monitor.sendKeyCodeEvent(KeyEvent.KEYCODE_DPAD_RIGHT);
                break;
            case R.id.arrow_up:
                monitor.sendKeyCodeEvent(KeyEvent.KEYCODE_DPAD_UP);
                break;
            case R.id.arrow_down:
                monitor.sendKeyCodeEvent(KeyEvent.KEYCODE_DPAD_DOWN);
                break;
            case R.id.img_zoom_in:
                monitor.sendKeyCodeEvent(KeyEvent.KEYCODE_VOLUME_UP);
                break;
            case R.id.img_zoom_out:
                monitor.sendKeyCodeEvent(KeyEvent.KEYCODE_VOLUME_DOWN);
                break;
            case R.id.cameraSettings:
                // INVISIBLE keeps the arrow layout's space, so hiding the controls does not resize
                // the stream.
                if (cameraControlMode == true)
                {
                    hideControls();
                    cameraControlMode = false;
                }
                else
                {
                    cameraControlMode = true;
                    showControls();
                }
                break;
        }
        // Any ImageView click, the settings button included, is tinted navy for 200 ms as press
        // feedback. The clear runs on liveHandler's thread.
        if (view instanceof ImageView)
        {
            final ImageView imageView = (ImageView) view;
            imageView.setColorFilter(ContextCompat.getColor(getActivity(), R.color.navy));
            liveHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    imageView.clearColorFilter();
                }
            }, 200);

        }
    }

    private void cameraNotInitialized()
    {
        Toast.makeText(mContext, "Camera not initialized yet...", Toast.LENGTH_SHORT).show();
    }

    /**
     * Built with no explicit Looper, so it binds to the thread that creates the fragment, which is
     * the main thread when CameraViewActivity.onCreate builds it. That lets the delayed tint-clear
     * touch views.
     */
    public Handler liveHandler = new Handler() {
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            switch (msg.what) {
                case CameraDevice.STS_CHANGE_CHANNEL_STREAMINFO:
                    bundle.getBoolean("receivedCompleteFrame");
                    break;
            }
        }
    };

    /**
     * Entry point for hardware volume keys from CameraViewActivity; it expects initContent to have
     * set monitor already.
     */
    public void onKeyDown(int keyCode)
    {
        monitor.sendKeyCodeEvent(keyCode);
    }
}
