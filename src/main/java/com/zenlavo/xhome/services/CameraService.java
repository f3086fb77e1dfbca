/*
 * An Android service that keeps the global camera connections in step with the global camera list.
 * Each time it starts, it records itself in Global, initialises MyCamera and then rebuilds the
 * connections. It can only be started, not bound.
 */
package com.zenlavo.xhome.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.zenlavo.xhome.camera.CameraDevice;
import com.zenlavo.xhome.camera.MyCamera;
import com.zenlavo.xhome.models.CameraModel;
import com.zenlavo.xhome.utils.Global;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class CameraService extends Service {

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);

        // Global.cameraService is set before updateCameras runs, so other code can reach this
        // instance and refresh the cameras later.
        Global.cameraService = this;
        MyCamera.init();
        updateCameras();
    }

    /**
     * Stops every existing connection, clears the list, makes one CameraDevice for each entry in
     * Global.cameraList, and then starts each new one. An empty camera list leaves the device list
     * empty.
     */
    public void updateCameras(){
        if (Global.cameraDevicesList.size() > 0){
            for (CameraDevice device: Global.cameraDevicesList )
            {
                device.stopP2PCameraInThread();
            }
        }
        Global.cameraDevicesList.clear();

        Set<Map.Entry<String, CameraModel>> set = Global.cameraList.entrySet();
        Iterator<Map.Entry<String, CameraModel>> it = set.iterator();

        while(it.hasNext()){
            Map.Entry<String, CameraModel> entry = it.next();
            CameraModel camera = entry.getValue();

            // Every camera is given the fixed user name admin. The camera name is passed both
            // first and last.
            CameraDevice device = new CameraDevice(this, camera.name, camera.uid, "admin", camera.password, camera.name);

            Global.cameraDevicesList.add(device);
        }

        if (Global.cameraDevicesList.size() > 0){
            for (CameraDevice device: Global.cameraDevicesList )
            {
                device.start(null);
            }
        }


    }

    /**
     * Returning null means clients cannot bind, so the service works only through startService.
     */
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

}
