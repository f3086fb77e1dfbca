/*
 * Describes a timed schedule: start and end hour and minute, a weekday bitmask, a repeat type, an
 * enabled flag and the intelligent scene it runs. The JSON constructor fills whatever keys exist,
 * taking "macro" either as an inline object or as a string passed to Utils.findIntelligentScene.
 * The two weekday methods convert between the bitmask and a seven-entry Boolean array.
 */
package com.zenlavo.xhome.models;

import com.zenlavo.xhome.utils.Utils;

import org.json.JSONObject;

public class ScheduleModel implements Cloneable {


    public String title;
    public int weekdays = 0, start_hour = 0, start_minute = 0, end_hour = 0, end_minute = 0, repeat_type = 2, enabled = 0;
    public IntelligentSceneModel intelligentScene = new IntelligentSceneModel();

    public ScheduleModel() {
    }

    public ScheduleModel(JSONObject json_schedule) {
        try {
            if (json_schedule.has("title"))
                title = json_schedule.getString("title");
            if (json_schedule.has("weekdays"))
                weekdays = json_schedule.getInt("weekdays");
            if (json_schedule.has("start_hour"))
                start_hour = json_schedule.getInt("start_hour");
            if (json_schedule.has("start_minute"))
                start_minute = json_schedule.getInt("start_minute");
            if (json_schedule.has("end_hour"))
                end_hour = json_schedule.getInt("end_hour");
            if (json_schedule.has("end_minute"))
                end_minute = json_schedule.getInt("end_minute");
            if (json_schedule.has("repeat_type"))
                repeat_type = json_schedule.getInt("repeat_type");
            if (json_schedule.has("enabled"))
                enabled = json_schedule.getInt("enabled");
            if (json_schedule.has("macro")) {
                // optJSONObject returns null when the value is not an object, which sends a string
                // value to the lookup instead.
                JSONObject json_macro = json_schedule.optJSONObject("macro");
                if (json_macro != null)
                    intelligentScene = new IntelligentSceneModel(json_macro);
                else
                    intelligentScene = Utils.findIntelligentScene(json_schedule.getString("macro"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // note: used for deep clone
    public Object clone() throws CloneNotSupportedException {
        // this will clone all the simple types (int for example)
        // clone is shallow copied, as it does not create clones of internal objects (like member s inside the source)
        ScheduleModel scheduleModel = (ScheduleModel) super.clone();
        // Deep copy: the schedule gets its own cloned intelligent scene, not a shared one.
        scheduleModel.intelligentScene = (IntelligentSceneModel) intelligentScene.clone();
        return scheduleModel;
    }

    /**
     * Bit i of weekdays sets days[i]: 5 is 4 + 1, so the loop marks index 2, then index 0. days
     * needs at least seven entries.
     */
    public void WeekDaysToBoolean(Boolean[] days) {
        Boolean[] dayList = new Boolean[]{false, false, false, false, false, false, false};
        int n = weekdays;
        for (int i = dayList.length - 1; i > -1; i--) {
            if (n >= Math.pow(2, i)) {
                dayList[i] = true;
                n -= Math.pow(2, i);
            }
        }
        for (int i = 0; i < dayList.length; i++)
            days[i] = dayList[i];
    }

    /**
     * Inverse of WeekDaysToBoolean: true at indexes 0 and 2 sums to 1 + 4 = 5. Every entry must be
     * non-null, since each is unboxed.
     */
    public void calculateWeekDays(Boolean[] days) {
        int sum = 0;
        for (int i = 0; i < days.length; i++) {
            if (days[i] == true)
                sum += Math.pow(2, i);
        }
        weekdays = sum;
    }
}
