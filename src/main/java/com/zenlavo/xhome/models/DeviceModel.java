package com.zenlavo.xhome.models;

import android.app.Activity;

import java.io.Serializable;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DeviceModel implements Serializable, Cloneable {

    public int uid, icon, chid, functype, ctrltype, basicvalue, sensorvalue, sensorunit, battery;
    public Long lastbeattime_utc = Long.valueOf(0L);
    public String desc, title, lastbeattime, scenedesc;
    public Boolean isLowBattery = Boolean.valueOf(false);
    public Boolean isLost = Boolean.valueOf(false);
    public Boolean isWaitingEvent = Boolean.valueOf(false);
    public EventLogger logger;
    public boolean updated;
    private DeviceModelInterface listener;
    public int R = 0, G = 0, B = 0;

    /**
     * The logger and the update listener are shared with the original, so logging on the copy
     * writes to the same logger.
     */
    public Object clone() throws CloneNotSupportedException {
        // this will clone all the simple types (int for example)
        // clone is shallow copied, as it does not create clones of internal objects (like member s inside the source)
        return super.clone();
    }

    /**
     * Two models are the same device when uid and chid match; the other fields are ignored. A null
     * argument throws NullPointerException.
     */
    public Boolean isTheSameDevice(DeviceModel device) {
        return (device.uid == this.uid && device.chid == this.chid) ? true : false;
    }

    /** scenedesc holds scene titles, each followed by a comma; a scene matches by its whole title. */
    public boolean inScene(String title) {
        return ("," + scenedesc).contains("," + title + ",");
    }

    /** types is a comma list of functypes, such as "22,23"; this device matches a whole entry, so 2 is not in it. */
    public boolean inTypes(String types) {
        return ("," + types + ",").contains("," + functype + ",");
    }

    /** Cuts the whole title and its comma: "Home,Away," without "Away" leaves "Home,". */
    public void leaveScene(String title) {
        scenedesc = ("," + scenedesc).replace("," + title + ",", ",").substring(1);
    }

    /**
     * lastbeattime read with the given format, in milliseconds. A missing or unreadable string
     * counts as no heartbeat, 0.
     */
    public long lastBeat(SimpleDateFormat format) {
        Date parsed = lastbeattime == null ? null : format.parse(lastbeattime, new ParsePosition(0));
        return parsed == null ? 0L : parsed.getTime();
    }

    public interface DeviceModelInterface {
        void onUpdate();
    }

    public void setOnUpdateListener(DeviceModelInterface listener) {
        this.listener = listener;
    }

    public void updated() {
        if (listener != null)
            listener.onUpdate();
    }

    /**
     * Logging is posted to the UI thread because the logger may refresh a registered list view.
     * logger must be set first, or the Runnable throws on the UI thread.
     */
    public void receiveEventAndRecordToLogger(final Activity ctx, final Smart_EventModel event, final String message, final float value) {
        ctx.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                logger.writeToLogsAndStorageToFile(ctx, event, message, value);
            }
        });
    }
}
