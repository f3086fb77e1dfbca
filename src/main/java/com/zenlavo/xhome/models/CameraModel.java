/*
 * Holds a camera's display name, uid and password, built directly or from JSON, with identity
 * decided by uid alone.
 */
package com.zenlavo.xhome.models;

import java.io.Serializable;

import org.json.JSONObject;

public class CameraModel implements Serializable{
    public String name;
    public String uid;
    public String password;

    public CameraModel() {
    }

    public CameraModel(String uid, String password, String name) {
        this.name = name;
        this.uid = uid;
        this.password = password;
    }

    /**
     * Reads display, uid and password in that order; a missing key stops there, leaving that field
     * and later ones null, and the error is dropped.
     */
    public CameraModel(JSONObject json_camera) {
        try {
            name = json_camera.getString("display");
            uid = json_camera.getString("uid");
            password = json_camera.getString("password");
        } catch (Exception e) {
        }
    }

    /**
     * Cameras are the same camera when their uids match, whatever their names.
     */
    @Override
    public boolean equals(Object o) {
        // A null uid never equals anything, not even this same object.
        return o instanceof CameraModel && uid != null && uid.equals(((CameraModel) o).uid);
    }

    @Override
    public int hashCode() {
        return uid == null ? 0 : uid.hashCode();
    }

    public String toString() {
        return name + "\n" + uid;
    }
}
