/*
 * Describes a trigger condition on a device, made up of an operator, threshold, duration and data
 * unit. It is built either with fixed defaults or from JSON. The target device is resolved through
 * Utils.findDevice.
 */
package com.zenlavo.xhome.models;

import com.zenlavo.xhome.utils.Utils;

import org.json.JSONObject;

public class TriggerModel implements Cloneable {

    public String op;

    public int duration;

    /**
     * No JSON key sets this, so both constructors leave it as sensorvalue.
     */
    public String field = "sensorvalue";

    public int threshold;

    public DeviceModel device;

    public int dataunit;

    /**
     * This copies device as well, so the clone does not share it. device must be non-null here or
     * the call fails.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        TriggerModel trigger = (TriggerModel)super.clone();
        trigger.device = (DeviceModel)this.device.clone();
        return trigger;
    }


    public TriggerModel(){
        op = ">";
        duration = 0;
        field = "sensorvalue";
        threshold = 0;
        device = null;
        dataunit = 0;
    }
    /**
     * This constructor does not call the no-arg one. Any key that is absent leaves its field at
     * the Java default, so op becomes null, not ">".
     */
    public TriggerModel(JSONObject obj) {
        try {

            if (obj.has("op")) {
                op = obj.getString("op");
            }

            if (obj.has("duration")) {

                duration = obj.getInt("duration");
            }


            if (obj.has("threshold")) {

                threshold = obj.getInt("threshold");
            }

            if (obj.has("dataunit")) {

                dataunit = obj.getInt("dataunit");
            }


            if (obj.has("target")) {


                JSONObject target = obj.getJSONObject("target");


                // A ch or dev missing from target makes the lookup use 0.
                int ch = 0;

                int dev = 0;

                if (target.has("ch")){

                     ch = target.getInt("ch");

                }

                if (target.has("dev")){

                    dev = target.getInt("dev");

                }


                // findDevice is called twice with the same arguments. When it finds nothing,
                // device stays null.
                if (Utils.findDevice(dev,ch) != null){
                    device = Utils.findDevice(dev,ch);
                }



            }


        } catch (Exception e) {

            e.printStackTrace();

        }

    }


}
