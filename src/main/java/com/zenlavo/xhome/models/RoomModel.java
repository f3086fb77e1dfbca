/*
 * Groups a room's title, image and icon ints, a camera and the targets it holds.
 */
package com.zenlavo.xhome.models;

import java.io.Serializable;
import java.util.ArrayList;

public class RoomModel implements Serializable {

    public ArrayList<TargetModel> targetlist = new ArrayList<TargetModel>();
    public CameraModel camera;
    public int image, icon;
    public String title;

    public void add_target(TargetModel target) {
        targetlist.add(target);
    }

    /**
     * Removes the first target matching on if_id, dev_uid and ch_id, at most one; other fields are
     * ignored.
     */
    public void remove_target(TargetModel target) {
        for (int i = 0; i < targetlist.size(); i++) {
            TargetModel t = targetlist.get(i);
            if (t.if_id == target.if_id && t.dev_uid == target.dev_uid && t.ch_id == target.ch_id) {
                targetlist.remove(i);
                break;
            }
        }
    }

}
