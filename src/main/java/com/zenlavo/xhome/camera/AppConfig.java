/*
 * Holds app-wide feature switches and tuning values as mutable static fields, with defaults given
 * by the field initialisers. ConfigMars and ConfigPhind each overwrite a different subset of them
 * with another profile. Code that reads a field before a profile method runs sees the default.
 * Calling both methods leaves a mix: ConfigMars then ConfigPhind gives name "phind" but keeps
 * CAMERA_LIST_IN_REVERSE_ORDER true and SETTING_WAITING_SECS 10, because ConfigPhind never touches
 * those.
 */
package com.zenlavo.xhome.camera;

import android.os.Environment;

public class AppConfig {
    /**
     * 60 * 1000 = 60000; being final, it is the one value neither profile method can change.
     */
    public final static long TIMEOUT_FOR_EVENT_SEARCH = 60 * 1000;

    public static String name = "p2pcam264";
    static boolean BASIC_FUNCTION = true;

    static boolean USING_BASIC_ALBUM = true;

    static boolean HAS_UID_AUTH_CHECK = true;

    static boolean HAS_RECORDING_FUNCTION = false;
    static boolean HAS_WIFI_MODE_SETTING = false;

    static boolean SUPPORT_TIME_ZONE = false;

    static boolean HAS_CHANNEL_ITEM_IN_MENU = true;
    static int AUDIO_SAMPLING_RATE = 8000;
    static int AUDIO_BITS_PER_SAMPLE = 2;
    static int SPIN_ENVIRONMENT_MODE = 4;

    /**
     * Computed once when the class is initialised, from the public DCIM directory plus a fixed
     * subfolder; the recording path below is built the same way.
     */
    static String SNAPSHOT_PATH_PREFIX =
            Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DCIM).getAbsolutePath()
                    + "/P2PIPCamMomo/Snapshot";
    static String RECORDING_PATH_PREFIX =
            Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DCIM).getAbsolutePath()
                    + "/P2PIPCamMomo/Recording";

    static boolean EVENTTYPE_NOTIFICATION_REMOVABLE = false;
    static int SETTING_WAITING_SECS = 3;
    static int SDCARD_FORMAT_WAITING_SECS = 10;
    static boolean CALCULATE_FRAME_RATE = true;

    public static boolean CAMERA_LIST_IN_REVERSE_ORDER = false;

    public static int TIMEOUT_TO_FINISH_APP_IN_BACKGROUND = -1;
    static boolean IS_SHOWING_COPYRIGHT = true;

    static boolean CHECK_ONLINE_NUM = false;

    public static boolean HAS_SHOWING_VIDEO_CHANNEL_IN_ADCANCEDSETTING = true;

    static boolean EXPENDED_AUDIO_MENU = false;
    static boolean IS_SHOWING_HELP_MENU = false;

    /**
     * BASIC_FUNCTION, HAS_RECORDING_FUNCTION and CALCULATE_FRAME_RATE are set to their defaults
     * here, so running this after ConfigPhind restores them, while HAS_WIFI_MODE_SETTING stays
     * true.
     */
    static public void ConfigMars() {
        AppConfig.name = "Mars";
        AppConfig.BASIC_FUNCTION = true;
        AppConfig.USING_BASIC_ALBUM = false;
        AppConfig.HAS_RECORDING_FUNCTION = false;
        AppConfig.AUDIO_SAMPLING_RATE = 16000;
        AppConfig.CAMERA_LIST_IN_REVERSE_ORDER = true;
        AppConfig.SETTING_WAITING_SECS = 10;
        AppConfig.CALCULATE_FRAME_RATE = true;
        AppConfig.CHECK_ONLINE_NUM = true;
    }

    static public void ConfigPhind() {
        AppConfig.name = "phind";
        AppConfig.BASIC_FUNCTION = false;
        AppConfig.USING_BASIC_ALBUM = false;
        AppConfig.HAS_RECORDING_FUNCTION = true;
        AppConfig.HAS_WIFI_MODE_SETTING = true;
        AppConfig.AUDIO_SAMPLING_RATE = 16000;
    }
}
