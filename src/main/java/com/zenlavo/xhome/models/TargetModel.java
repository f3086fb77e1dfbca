/*
 * Holds a device, channel and interface address together with a value. It is filled from one of
 * two JSON shapes and can be compared with a DeviceModel.
 */
package com.zenlavo.xhome.models;

import org.json.JSONException;
import org.json.JSONObject;

public class TargetModel implements Cloneable {

    public int value;

    public int ch_id;

    public int dev_uid;

    public int if_id;

    /**
     * Every field is primitive, so the shallow copy from super.clone is independent of the
     * original.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    public TargetModel(){

    }

    public TargetModel(JSONObject obj, boolean isJsonForCreateWeb) {
        try {

            // The create-web shape has flat ch, dev and if keys and leaves value at 0. The other
            // shape nests them under target and reads value from the top level.
            if (isJsonForCreateWeb){
                ch_id = obj.getInt("ch");
                dev_uid = obj.getInt("dev");
                if_id = obj.getInt("if");
            }else{

                JSONObject target = obj.getJSONObject("target");

                ch_id = target.getInt("ch");

                dev_uid = target.getInt("dev");

                if_id = target.getInt("if");

                value = obj.getInt("value");

            }



        } catch (JSONException e) {

            e.printStackTrace();

        }

    }

    /**
     * A match needs uid and chid to be equal. if_id and value play no part, so an exact match
     * gives true, and a different channel on the same uid gives false.
     */
    public Boolean  isTheSameDevice(DeviceModel dev){


        if (dev.uid == this.dev_uid && dev.chid == this.ch_id){

            return  true;

        }else{
            return  false;
        }
    }

}
