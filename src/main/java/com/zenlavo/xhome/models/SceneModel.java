/*
 * Holds a scene: a title, image and icon ints, and the targets it acts on, parsed from JSON or
 * built by hand. clone gives a copy with its own list of cloned targets, and targets are added or
 * removed one at a time.
 */
package com.zenlavo.xhome.models;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SceneModel implements Serializable, Cloneable {

    public int image = 0, icon = 0;
    public String title = "";
    public ArrayList<TargetModel> targetlist = new ArrayList<TargetModel>();

    public SceneModel() {
    }

    /**
     * Title and the "comps" array are both optional; each array entry becomes a target through
     * TargetModel's constructor with false as second argument. A failure is printed and keeps the
     * targets read so far.
     */
    public SceneModel(JSONObject json_scene) {
        try {
            if (json_scene.has("title"))
                title = json_scene.getString("title");
            if (json_scene.has("comps")) {
                JSONArray jsonArray = json_scene.getJSONArray("comps");
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject json_obj = jsonArray.getJSONObject(i);
                    TargetModel target = new TargetModel(json_obj, false);
                    add_target(target);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // note: used for deep clone
    public Object clone() throws CloneNotSupportedException {
        // this will clone all the simple types (int for example)
        // clone is shallow copied, as it does not create clones of internal objects (like member s inside the source)
        SceneModel sceneModel = (SceneModel) super.clone();
        sceneModel.targetlist = new ArrayList<TargetModel>();
        for (TargetModel target : targetlist) {
            sceneModel.targetlist.add((TargetModel) target.clone());
        }
        return sceneModel;
    }

    public void add_target(TargetModel target) {
        targetlist.add(target);
    }

    /**
     * Removes only the first target whose if_id, dev_uid and ch_id match the given one; no match
     * leaves the list unchanged.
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
