package com.zenlavo.xhome.adapters;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.zenlavo.xhome.camera.CameraDevice;
import com.zenlavo.xhome.models.CameraModel;
import com.zenlavo.xhome.utils.Constants;
import com.zenlavo.xhome.utils.Global;

import java.util.ArrayList;

/**
 * Pager of live camera views, one page per CameraModel.
 */
public class CameraPagerAdapter extends PagerAdapter {

    Context ctx;
    ArrayList<CameraModel> models;

    public CameraPagerAdapter(Context ctx, ArrayList<CameraModel> models) {

        this.ctx = ctx;
        this.models = models;
    }

    @Override
    public int getCount() {

        return models.size();
    }

    @Override
    public Object instantiateItem(ViewGroup collection, int position) {

        CameraModel model = models.get(position);
        // This new device is used only if no entry in Global.cameraDevicesList has the same uid.
        CameraDevice camera = new CameraDevice(ctx, model.name, model.uid, "admin", model.password, model.name);

        // Reuse an already known camera with the same uid, if any
        for (CameraDevice dev : Global.cameraDevicesList){

            if (model.uid.equals(dev.uid)){
                camera = dev;
                break;
            }
        }

        CameraDevice.CameraSensorView cam_control = camera.createCameraSensorView(ctx);
        cam_control.changeToMonitor();
        // a tap on the page opens the camera's full view, as in the camera list
        cam_control.setMode(Constants.CAMERA_LIST_CLICK);
        collection.addView(cam_control);
        return cam_control;
    }

    /**
     * Removes the page's view that instantiateItem added, so a page made again is not stacked on it.
     */
    @Override
    public void destroyItem(ViewGroup collection, int position, Object o) {
        collection.removeView((View) o);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes notifyDataSetChanged recreate every page instead of keeping existing
        // ones.
        return POSITION_NONE;
    }
}
