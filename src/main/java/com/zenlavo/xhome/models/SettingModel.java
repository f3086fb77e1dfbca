/*
 * Holds an int icon and a title for one settings entry, read and written only through its getters
 * and setters.
 */
package com.zenlavo.xhome.models;

public class SettingModel {
    private int setting_icon;
    private String setting_title;

    public int get_setting_icon() {
        return setting_icon;
    }

    public void set_setting_icon(int setting_icon) {
        this.setting_icon = setting_icon;
    }

    public String get_setting_title() {
        return setting_title;
    }

    public void set_setting_title(String setting_title) {
        this.setting_title = setting_title;
    }
}
