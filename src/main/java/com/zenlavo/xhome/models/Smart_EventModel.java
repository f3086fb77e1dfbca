/*
 * Builds an event record from a JSON object, reading each key only if it is present. It can also
 * pull RGB values from an optional nested colour block. A static helper formats a timestamp in
 * seconds as a date string.
 */
package com.zenlavo.xhome.models;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class Smart_EventModel {

    public int basicValue = 0;

    public int sensorValue = 0;

    public int dataUnit = 0;

    public int chid = 0;

    public int code = 0;

    public int seq = 0;

    public long time = 0;

    public int uid = 0;

    /**
     * These stay 0 unless switch_color.comp_value is present and can be read.
     */
    public int R;
    public int G;
    public int B;

    public Smart_EventModel(JSONObject obj){

        // A key that is present but not numeric still throws. The stack trace is printed, and
        // every field after that point keeps its default.
        try {

            if (obj.has("basicValue")) {
                basicValue = obj.getInt("basicValue");
            }
            if (obj.has("sensorValue")) {
                sensorValue = obj.getInt("sensorValue");
            }
            if (obj.has("dataUnit")) {
                dataUnit = obj.getInt("dataUnit");
            }
            if (obj.has("channelID")) {
                chid = obj.getInt("channelID");
            }
            if (obj.has("eventCode")) {
                code = obj.getInt("eventCode");
            }
            if (obj.has("sequence")) {
                seq = obj.getInt("sequence");
            }
            if (obj.has("timeStamp")) {
                time = obj.getLong("timeStamp");
            }
            if (obj.has("uid")) {
                uid = obj.getInt("uid");
            }
            if(obj.has("switch_color")) {

                JSONObject color = obj.getJSONObject("switch_color");

                if (color.has("comp_value")) {

                    JSONArray comp_values = color.getJSONArray("comp_value");

                     // Red, green and blue come from positions 2, 3 and 4 of comp_value, so the
                     // array needs at least five entries. With only four, R and G are set and B
                     // stays 0.
                     R = comp_values.getJSONObject(2).getInt("value");

                     G = comp_values.getJSONObject(3).getInt("value");

                     B = comp_values.getJSONObject(4).getInt("value");


                }
            }

        } catch (Exception e) {

            e.printStackTrace();

        }

    }

    public static String getDate(long timeStamp){

        // A new formatter is made on each call and uses the default time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        // The timestamp is taken as seconds and multiplied by 1000 to get milliseconds. For
        // example, 60 becomes 60000 ms, one minute after the epoch.
        Date netDate = (new Date(timeStamp*1000));
        return sdf.format(netDate);
    }
}
