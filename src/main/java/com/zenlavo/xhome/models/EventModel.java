/*
 * Read-only event record filled once from JSON: channel id, code, message, sequence, time string
 * and uid.
 */
package com.zenlavo.xhome.models;

import org.json.JSONObject;

public class EventModel {
    private int event_chid, event_code, event_seq, event_uid;
    private String event_message = "", event_time = "";

    /**
     * Keys are read in order and the first missing one ends parsing silently; e.g. without "seq",
     * chid, code and message are set while seq and uid stay 0 and time stays empty.
     */
    public EventModel(JSONObject json_event) {
        try {
            event_chid = json_event.getInt("chid");
            event_code = json_event.getInt("code");
            event_message = json_event.getString("msg");
            event_seq = json_event.getInt("seq");
            event_time = json_event.getString("time");
            event_uid = json_event.getInt("uid");
        } catch (Exception e) {
        }
    }

    public int get_chid() {
        return event_chid;
    }

    public int get_code() {
        return event_code;
    }

    public String get_message() {
        return event_message;
    }

    public int get_seq() {
        return event_seq;
    }

    public String get_time() {
        return event_time;
    }

    public int get_uid() {
        return event_uid;
    }
}
