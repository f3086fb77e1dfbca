/*
 * Shared integer codes. The small positive codes are consecutive and distinct (1 to 32). The
 * negative codes are compared with the results of gateway tunnel connection attempts.
 */
package com.zenlavo.xhome.utils;

public class Constants {
    /**
     * Passed to P2PTunnelAgentInitialize by TutkUtils each time a connection is set up.
     */
    public static final int MAX_CONNECTION_ALLOWED = 10;
    /**
     * Codes up to 14 are mutable statics, while the rest are final. Only the final ones are
     * compile-time constants, so only they can serve as switch case labels.
     */
    public static int ROOM_CREATE = 1;
    public static int SCENE_DETAIL = 2;
    public static int ROOM_DETAIL = 3;
    public static int DELETE_ROOM = 4;
    public static int DELETE_SCENE = 5;
    public static int DELETE_GATEWAY = 6;
    public static int REBOOT_GATEWAY = 7;
    public static int BACKUP_SETTING = 8;
    public static int RESTORE_SETTING = 9;
    public static int DELETE_DEVICE_ROOM = 10;
    public static int DELETE_DEVICE_SCENE = 11;
    public static int DELETE_INTELLIGENT_SCENE = 12;

    public static int INTELLIGENT_SCENE_DETAIL_TRIGGER = 13;
    public static int INTELLIGENT_SCENE_DETAIL_COMPS = 14;

    public static final int DELETE_TRIGGER = 15;
    public static final int DELETE_COMP = 16;
    public static final int INTELLIGENT_SCENE_ADD_SCENE = 17;
    public static final int DELETE_COMP_SCENE = 18;
    public static final int DELETE_SCHEDULE = 19;


    public static final int INCLUDE_SECURITY = 20;
    public static final int SCENE_CREATE = 21;



    public static final int SCENE_VIEW = 22;
    public static final int DEVICE_VIEW = 23;
    public static final int CAMERA_VIEW = 24;

    public static final int CAMERA_ASSIGN = 25;
    public static final int DELETE_CAMERA = 26;
    public static final int DELETE_CAMERA_FROM_ROOM = 27;
    public static final int ROOM_VIEW = 28;
    public static final int TRIGGER_DURATION = 29;

    public static final int SET_ROUTER_WIFI_INFO = 30;
    public static final int SET_ROUTER_WIFI_MODE = 31;
    public static final int CAMERA_LIST_CLICK = 32;




    /**
     * Compared with authErr[0] after the connect call reports an authentication failure.
     */
    public static final int ER_AUTH_DATA_NOT_SET = -777;
    public static final int ER_AUTH_DATA_IS_WRONG = -888;
    /**
     * This value and RDT_ER_CHANNEL_OCCUPIED are matched against a failed connect result in
     * TutkUtils.reportConnectionError.
     */
    public static final int IOTC_ER_NETWORK_UNREACHABLE = -41;



    public static final int RDT_ER_CHANNEL_OCCUPIED = -10012;



}
