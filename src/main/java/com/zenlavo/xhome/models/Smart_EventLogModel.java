/*
 * Copies one event log entry from a JSON object into public fields. Every key is required.
 */
package com.zenlavo.xhome.models;

import org.json.JSONObject;

public class Smart_EventLogModel {

    public  int Dim_ON_Value;

    public  int basicValue;

    public  int channelID;

    public  int dataUnit;

    public  int eventCode;

    public  String funcName;

    public  int funcType;

    public  int productCode;

    public  int sensorValue;

    public  int sequence;

    public  long timeStamp;

    public  int uid;


    public Smart_EventLogModel(JSONObject obj){

        // Keys are read in the order written. The first missing or mistyped key throws, and the
        // empty catch swallows it. Fields read before that point keep their values, while that
        // field and every later one stay at 0 or null.
        try {

            this.Dim_ON_Value = obj.getInt("Dim_ON_Value");

            this.basicValue = obj.getInt("basicValue");

            this.channelID = obj.getInt("channelID");

            this.dataUnit = obj.getInt("dataUnit");

            this.eventCode = obj.getInt("eventCode");

            this.funcName = obj.getString("funcName");

            this.funcType = obj.getInt("funcType");

            this.productCode = obj.getInt("productCode");

            this.sensorValue = obj.getInt("sensorValue");

            this.sequence = obj.getInt("sequence");

            this.timeStamp = obj.getLong("timeStamp");

            this.uid = obj.getInt("uid");

        } catch (Exception e) {

        }

    }



}
