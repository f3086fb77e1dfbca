/*
 * Process-wide mutable state shared by the app's screens and services through static fields.
 * TutkUtils writes the tunnel session (SID), the local gateway and router URLs and the port
 * mapping marks, and reads current_gateway and agent. The maps hold model objects keyed by string
 * ids, and the current_ and selected_ fields hold what is being viewed or edited.
 */
package com.zenlavo.xhome.utils;

import com.tutk.IOTC.P2PTunnelAPIs;
import com.zenlavo.xhome.camera.CameraDevice;
import com.zenlavo.xhome.models.CameraModel;
import com.zenlavo.xhome.models.DeviceModel;
import com.zenlavo.xhome.models.GatewayModel;
import com.zenlavo.xhome.models.IntelligentSceneModel;
import com.zenlavo.xhome.models.RoomModel;
import com.zenlavo.xhome.models.SceneModel;
import com.zenlavo.xhome.models.ScheduleModel;
import com.zenlavo.xhome.services.CameraService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class Global {
    public static String ROUTER_URL = "";
    public static String GATEWAY_SDKURL = "";
    public static String GATEWAY_NETWORKURL = "";
    public static int cameraMode = 0;
    public static int gateway_uid = 0;
    public static String GATEWAY_P2PUuid = "";
    public static boolean directChecked = false;
    public static String ntp_serverName = "";
    public static int synctime = 0;
    public static String gatewayTime = "";
    public static int router_wifi_mode = -1;
    /**
     * -1 means no tunnel session is open. performConnection disconnects any other value before it
     * reconnects.
     */
    public static int SID = -1;
    public static DBHandler dbHandler = null;
    public static CameraService cameraService = null;
    public static boolean settingLocked = false;
    /**
     * Must be non-null before TutkUtils.performConnection runs, because it calls the agent without
     * checking it.
     */
    public static P2PTunnelAPIs agent = null;

    public static DeviceModel assigning_device = null;
    public static DeviceModel assigned_device = null;
    public static CameraModel current_camera = null;
    public static CameraModel selectedCamera = null;

    public static Map<String, DeviceModel> deviceList = new HashMap<>();
    public static DeviceModel current_device = null;
    public static int selected_devicecategory = -1;
    public static Map<String, RoomModel> roomList = new HashMap<>();
    public static int selected_room = -1;
    public static String selected_roomimage = "";
    public static RoomModel current_room = null;
    public static Map<String, SceneModel> sceneList = new HashMap<>();
    public static SceneModel current_scene = null;
    public static String selected_sceneimage = "";
    public static Map<String, IntelligentSceneModel> intelligentsceneList = new HashMap<>();
    public static IntelligentSceneModel current_intelligent_scene = null;
    public static Map<String, ScheduleModel> scheduleList = new HashMap<>();

    public static Map<String, CameraModel> cameraList = new HashMap<>();
    public static String gateway_ver = "";

    public static ArrayList<CameraDevice> cameraDevicesList = new ArrayList<>();

    public static ArrayList<CameraModel> duplicatedCameraList = new ArrayList<>();

    /**
     * One slot per tunnel port mapping index. A value of 1 marks a mapping started by
     * TutkUtils.mapPort, and stopPortMappings clears each marked slot back to 0 after stopping it.
     */
    public static int[] MappingIndexList = new int[16];

    /**
     * The gateway that TutkUtils.refreshConnection connects to.
     */
    public static GatewayModel current_gateway = null;
}
