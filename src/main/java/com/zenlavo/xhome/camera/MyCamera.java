package com.zenlavo.xhome.camera;

import com.tutk.IOTC.Camera;

/**
 * The app's camera: an IOTC Camera that remembers the UID it was made for, so frames can be
 * matched to their device. MyCamera.init() and LastAudioMode are the Camera's own.
 */
public class MyCamera extends Camera {

    private String mUID;

    public MyCamera(String name, String uid, String account, String password) {
        mUID = uid;
    }

    public String getUID() {
        return mUID;
    }
}
