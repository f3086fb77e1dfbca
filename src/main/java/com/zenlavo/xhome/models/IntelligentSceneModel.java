/*
 * Models an automated scene: a title, an enabled flag, a duration, the triggers that fire it and
 * the scene of targets it runs. It can be built empty, parsed from JSON, or copied with clone so
 * edits to the copy leave the original's scene and trigger list untouched. setDefaultTrigger adds
 * a trigger for a device with a comparison operator chosen from the device's functype.
 */
package com.zenlavo.xhome.models;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class IntelligentSceneModel implements Cloneable {

    public String title = "";
    public int duration, enabled = 0;
    public ArrayList<TriggerModel> triggers = new ArrayList<TriggerModel>();
    public SceneModel scene = new SceneModel();

    public IntelligentSceneModel() {
    }

    /**
     * Every key is optional and keeps its default when absent; a parse error stops reading at that
     * key, leaving later fields at their defaults, and is printed.
     */
    public IntelligentSceneModel(JSONObject json_scene) {
        try {
            if (json_scene.has("title"))
                title = json_scene.getString("title");
            if (json_scene.has("enabled"))
                enabled = json_scene.getInt("enabled");
            if (json_scene.has("triggers")) {
                JSONArray jsonArray = json_scene.getJSONArray("triggers");
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject json_obj = jsonArray.getJSONObject(i);
                    triggers.add(new TriggerModel(json_obj));
                }
            }
            if (json_scene.has("scene")) {
                JSONObject json_obj = json_scene.getJSONObject("scene");
                scene = new SceneModel(json_obj);
            }
            if (json_scene.has("duration")) {
                duration = json_scene.getInt("duration");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // note: used for deep clone
    public Object clone() throws CloneNotSupportedException {
        // this will clone all the simple types (int for example)
        // clone is shallow copied, as it does not create clones of internal objects (like member s inside the source)
        IntelligentSceneModel intelligentSceneModel = (IntelligentSceneModel) super.clone();
        // Copies the scene and builds a new list of cloned triggers, so the copy shares neither
        // object with the original.
        intelligentSceneModel.scene = (SceneModel) scene.clone();
        intelligentSceneModel.triggers = new ArrayList<TriggerModel>();
        for (TriggerModel trigger : triggers) {
            intelligentSceneModel.triggers.add((TriggerModel) trigger.clone());
        }
        return intelligentSceneModel;
    }

    public void setDefaultTrigger(DeviceModel dev) {
        TriggerModel trigger = new TriggerModel();
        trigger.device = dev;
        // The trigger is listed before its operator is set; it is the same object, so the listed
        // trigger still gets the operator.
        triggers.add(trigger);
        // Measured values compare with ">", on/off sensors with "!=", a remote with "="; any other
        // functype, such as Switch (23), leaves op as TriggerModel sets it.
        switch (dev.functype) {

            case Sensor.Temperature:
                trigger.op = ">";
                break;
            case Sensor.Illumination:
            case Sensor.Humidity:
                trigger.op = ">";
                break;
            case Sensor.DoorWindow:
                trigger.op = "!=";
                break;
            case Sensor.PIR:
            case Sensor.GPIO:
            case Sensor.Smoke:
            case Sensor.CO:
            case Sensor.Flood:
            case Sensor.Glass:
                trigger.op = "!=";
                break;
            case Sensor.CO2:
                trigger.op = ">";
                break;
            case Sensor.MeterSwitch:
                trigger.op = ">";
                break;
            case Sensor.Remote:
                trigger.op = "=";
                break;
            case Sensor.SmartButton:
                trigger.op = ">";
                break;
            case Sensor.MeterSensor:
                trigger.op = ">";
                break;

            default:
                break;
        }
    }
}
