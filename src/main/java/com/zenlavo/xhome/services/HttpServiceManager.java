/*
 * Sends commands to a home gateway and a router over HTTP and hands each reply to a
 * ServiceListener tagged with an ENUM.SERVICE_TYPE. Most methods build a small JSON string and
 * send it as a GET query, either through HttpUtil's asynchronous client or through HttpConnect,
 * which runs a blocking HttpURLConnection on the shared thread pool. The target addresses come
 * from Global.GATEWAY_SDKURL, Global.GATEWAY_NETWORKURL and Global.ROUTER_URL, and credentials
 * come from Global.current_gateway. connectTUTK can rewrite both gateway URLs to point at a local
 * port tunnelled through a P2P connection, so every later request takes that route. init must run
 * before connectTUTK, because the stored Application is handed to the P2P manager.
 */
package com.zenlavo.xhome.services;

import android.app.Application;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.zenvivio.liborbwebiot.ZenvivioP2PManager;
import com.zenvivio.m2m.P2PManager;
import com.zenlavo.xhome.models.TargetModel;
import com.zenlavo.xhome.utils.Global;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Process-wide singleton that holds the P2P connection state alongside the request methods;
 * callers reach it through getInstance.
 */
public class HttpServiceManager {

    /**
     * Device id passed to the P2P manager in connectTUTK when it opens the tunnel.
     */
    static final String UID = "YOUR_ZENVIVIO_UID";

    /**
     * Cached pool that runs every HttpConnect request, so each blocking connection gets its own
     * worker thread instead of waiting behind others.
     */
    public static ExecutorService executorService = Executors.newCachedThreadPool();
    /**
     * Created lazily by getInstance on first use and never replaced afterwards.
     */
    private static HttpServiceManager _instance;
    /**
     * Manager for the current P2P session, set when the connection succeeds or when the
     * lost-connection handler adopts another mapped manager.
     */
    private P2PManager mP2PManager;
    private Application application;
    /**
     * Result of the last P2P attempt. It is written by the library callbacks and read by the
     * thread waiting in connectTUTK, so it is volatile.
     */
    private volatile boolean connected = false;
    /**
     * Set to true at the start of connectTUTK and cleared by either callback; connectTUTK keeps
     * polling while it stays true.
     */
    volatile boolean wait = true;

    private HttpServiceManager() {

    }

    /**
     * Stores the Application on the singleton. It must be called before connectTUTK, which passes
     * this field to the P2P manager.
     */
    public static void init(Application application) {
        HttpServiceManager.getInstance().application = application;
    }

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static HttpServiceManager getInstance() {
        if (_instance == null) {
            _instance = new HttpServiceManager();
        }
        return _instance;
    }

    /**
     * Asks the gateway SDK endpoint for its interface list and reports the raw response under
     * SMARTHOME_GETINTERFACE. Unlike the other methods, it first attaches content and Basic-auth
     * headers to the client that HttpUtil.getClient() returns.
     */
    public void getInterface(final ServiceListener listener) {
        RequestParams params = new RequestParams();
        // The uid is fixed at 0 here, where the other SDK commands pass a gateway uid.
        params.put("json", "{\"control\":{\"cmd\":\"getinterface\",\"uid\":0}}");

        HttpUtil.getClient().addHeader("Content-type", "text/html");
        HttpUtil.getClient().addHeader("Accept-Charset", "utf-8");
        HttpUtil.getClient().addHeader("contentType", "utf-8");
        String userinfo = Global.current_gateway.user_id + ":" + Global.current_gateway.user_password;
        // The credentials are read from Global.current_gateway at call time. NO_WRAP keeps Base64
        // from adding a line break, which would corrupt the header value. Example: user "admin"
        // and password "pw" give "admin:pw", which is encoded into the header.
        HttpUtil.getClient().addHeader("Authorization", "Basic " + Base64.encodeToString(userinfo.getBytes(), Base64.NO_WRAP));

        HttpUtil.get(Global.GATEWAY_SDKURL, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String response) {
                listener.OnSuccess(response, ENUM.SERVICE_TYPE.SMARTHOME_GETINTERFACE);
            }

            @Override
            public void onFailure(Throwable throwable) {
                listener.OnFailed(ENUM.SERVICE_TYPE.SMARTHOME_GETINTERFACE);
            }
        });
    }

    /**
     * Queries the gateway's software version. The reply is reported under SMARTHOME_GETALLGROUP,
     * the same type that getAllGroup and getTutkUuid use.
     */
    public void getGatewayVer(final ServiceListener listener) {
        HttpUtil.get(Global.GATEWAY_NETWORKURL + "?getswversion", new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(String response) {
                listener.OnSuccess(response, ENUM.SERVICE_TYPE.SMARTHOME_GETALLGROUP);
            }

            @Override
            public void onFailure(Throwable throwable) {
                listener.OnFailed(ENUM.SERVICE_TYPE.SMARTHOME_GETALLGROUP);
            }
        });
    }

    /**
     * Fetches the gateway's full stored configuration through the jsongetall query and passes the
     * response text through unparsed.
     */
    public void getAllGroup(final ServiceListener listener) {
        HttpUtil.get(Global.GATEWAY_NETWORKURL + "?jsongetall", new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(String response) {
                listener.OnSuccess(response, ENUM.SERVICE_TYPE.SMARTHOME_GETALLGROUP);
            }

            @Override
            public void onFailure(Throwable throwable) {
                listener.OnFailed(ENUM.SERVICE_TYPE.SMARTHOME_GETALLGROUP);
            }

        });
    }

    /**
     * Requests the id from the getTUTKuuid query and reports it under SMARTHOME_GETALLGROUP. In
     * this method the listener must be non-null, because it is called without a check.
     */
    public void getTutkUuid(final ServiceListener listener) {
        HttpUtil.get(Global.GATEWAY_NETWORKURL + "?getTUTKuuid", new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(String response) {
                listener.OnSuccess(response, ENUM.SERVICE_TYPE.SMARTHOME_GETALLGROUP);
            }

            @Override
            public void onFailure(Throwable throwable) {
                listener.OnFailed(ENUM.SERVICE_TYPE.SMARTHOME_GETALLGROUP);
            }

        });
    }

    /**
     * Sends the getdevice control command for the given gateway uid. Example: 7 yields
     * {"control":{"cmd":"getdevice","uid":7}} in the json parameter.
     */
    public void getDevice(int gatewayuid, final ServiceListener listener) {
        RequestParams params = new RequestParams();
        params.put("json", String.format("{\"control\":{\"cmd\":\"getdevice\",\"uid\":%d}}", gatewayuid));

        HttpUtil.get(Global.GATEWAY_SDKURL, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String response) {
                listener.OnSuccess(response, ENUM.SERVICE_TYPE.SMARTHOME_GETDEVICE);
            }

            @Override
            public void onFailure(Throwable throwable) {
                listener.OnFailed(ENUM.SERVICE_TYPE.SMARTHOME_GETDEVICE);
            }
        });
    }

    public void addRoom(String roomname, String iconname, final ServiceListener listener) {
        // Spaces become literal "%20" inside the JSON value before quoting. Example: "Living Room"
        // is sent as the title "Living%20Room".
        roomname = roomname.replace(" ", "%20");
        iconname = iconname.replace(" ", "%20");
        // JSONObject.quote escapes quotes and backslashes in the names, so the hand-built JSON
        // stays well formed whatever the user typed.
        String room = "{\"rooms\":[{\"title\":" + JSONObject.quote(roomname) + ",\"icon_name\":" + JSONObject.quote(iconname) + "}]}";

        RequestParams params = new RequestParams();
        params.put("jsonsetall", room);

        HttpUtil.get(Global.GATEWAY_NETWORKURL, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String response) {
                listener.OnSuccess(response, ENUM.SERVICE_TYPE.SMARTHOME_ADDROOM);
            }

            @Override
            public void onFailure(Throwable throwable) {
                listener.OnFailed(ENUM.SERVICE_TYPE.SMARTHOME_ADDROOM);
            }
        });
    }

    /**
     * Deletes a room by title through the jsondel parameter. The title must be space-replaced the
     * same way addRoom stored it, or it will not match.
     */
    public void deleteRoom(String roomname, final ServiceListener listener) {
        roomname = roomname.replace(" ", "%20");
        String room = "{\"rooms\":[{\"title\":" + JSONObject.quote(roomname) + "}]}";

        RequestParams params = new RequestParams();
        params.put("jsondel", room);
        HttpUtil.get(Global.GATEWAY_NETWORKURL, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String response) {
                listener.OnSuccess(response, ENUM.SERVICE_TYPE.SMARTHOME_DELROOM);
            }

            @Override
            public void onFailure(Throwable throwable) {
                listener.OnFailed(ENUM.SERVICE_TYPE.SMARTHOME_DELROOM);
            }
        });
    }

    /**
     * Deletes an entry from the gateway's "macros" list by title, using the same space replacement
     * and jsondel request as deleteRoom.
     */
    public void deleteIntelligentScene(String intelligentscene, final ServiceListener listener) {
        intelligentscene = intelligentscene.replace(" ", "%20");
        String macro = "{\"macros\":[{\"title\":" + JSONObject.quote(intelligentscene) + "}]}";

        RequestParams params = new RequestParams();
        params.put("jsondel", macro);
        HttpUtil.get(Global.GATEWAY_NETWORKURL, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String response) {
                listener.OnSuccess(response, ENUM.SERVICE_TYPE.SMARTHOME_DELMACRO);
            }

            @Override
            public void onFailure(Throwable throwable) {
                listener.OnFailed(ENUM.SERVICE_TYPE.SMARTHOME_DELMACRO);
            }
        });
    }

    /**
     * Adds several targets to one room in a single jsonsetall request. An empty list still sends
     * the room with "targets":[].
     */
    public void addDevicesToRoom(ArrayList<TargetModel> targets, String roomname, final ServiceListener listener) {
        roomname = roomname.replace(" ", "%20");
        String room = "{\"rooms\":[{\"title\":" + JSONObject.quote(roomname) + ",\"targets\":[";

        for (int i = 0; i < targets.size(); i++) {
            int ch_id = targets.get(i).ch_id;
            int dev_uid = targets.get(i).dev_uid;
            // Every target gets the interface uid from Global.gateway_uid, not a value from the
            // TargetModel, so all targets in one call share an interface.
            int if_uid = Global.gateway_uid;
            room += "{\"ch\":" + String.valueOf(ch_id) + ",\"dev\":" + String.valueOf(dev_uid) + ",\"if\":" + String.valueOf(if_uid) + "}";
            // A comma goes after every element except the last. Example: two targets with ch 1/dev
            // 5 and ch 2/dev 7, and gateway_uid 3, give
            // [{"ch":1,"dev":5,"if":3},{"ch":2,"dev":7,"if":3}].
            if (i != targets.size() - 1)
                room += ",";
        }
        // Closes the targets array, the room object, the rooms array and the outer object, in that
        // order.
        room += "]}]}";


        RequestParams params = new RequestParams();
        params.put("jsonsetall", room);
        HttpUtil.get(Global.GATEWAY_NETWORKURL, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String response) {
                listener.OnSuccess(response, ENUM.SERVICE_TYPE.SMARTHOME_ADDDEVICETOROOM);
            }

            @Override
            public void onFailure(Throwable throwable) {
                listener.OnFailed(ENUM.SERVICE_TYPE.SMARTHOME_ADDDEVICETOROOM);
            }
        });
    }

    /**
     * Sends the reboot query. The listener may be null here, since both callbacks check for it.
     */
    public void rebootGateway(final ServiceListener listener) {
        RequestParams params = new RequestParams();
        HttpUtil.get(Global.GATEWAY_NETWORKURL + "?reboot", params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(String response) {
                if (listener != null)
                    listener.OnSuccess(response, ENUM.SERVICE_TYPE.REBOOT_GATEWAY);
            }

            @Override
            public void onFailure(Throwable throwable) {
                if (listener != null)
                    listener.OnFailed(ENUM.SERVICE_TYPE.REBOOT_GATEWAY);
            }
        });
    }

    /**
     * Triggers the gateway's backupappconfig query. No parameters are added, and the reply is
     * passed through as text.
     */
    public void backupConfig(final ServiceListener listener) {
        RequestParams params = new RequestParams();
        HttpUtil.get(Global.GATEWAY_NETWORKURL + "?backupappconfig", params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(String response) {
                listener.OnSuccess(response, ENUM.SERVICE_TYPE.BACKUPCONFIG);
            }

            @Override
            public void onFailure(Throwable throwable) {
                listener.OnFailed(ENUM.SERVICE_TYPE.BACKUPCONFIG);
            }
        });
    }

    /**
     * Triggers the matching restoreappconfig query. It does not upload anything itself, so it acts
     * on whatever the gateway already holds.
     */
    public void restoreConfig(final ServiceListener listener) {
        RequestParams params = new RequestParams();
        HttpUtil.get(Global.GATEWAY_NETWORKURL + "?restoreappconfig", params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(String response) {
                listener.OnSuccess(response, ENUM.SERVICE_TYPE.RESTORECONFIG);
            }

            @Override
            public void onFailure(Throwable throwable) {
                listener.OnFailed(ENUM.SERVICE_TYPE.RESTORECONFIG);
            }
        });
    }

    /**
     * Single-target form of addDevicesToRoom, except that the interface uid comes from the caller
     * rather than Global.gateway_uid.
     */
    public void addDeviceToRoom(int ch_id, int dev_uid, int if_uid, String roomname, final ServiceListener listener) {
        roomname = roomname.replace(" ", "%20");
        String room = "{\"rooms\":[{\"title\":" + JSONObject.quote(roomname) + ",\"targets\":[{\"ch\":" + String.valueOf(ch_id) + ",\"dev\":" + String.valueOf(dev_uid) + ",\"if\":" + String.valueOf(if_uid) + "}]}]}";
        RequestParams params = new RequestParams();
        params.put("jsonsetall", room);
        HttpUtil.get(Global.GATEWAY_NETWORKURL, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String response) {
                listener.OnSuccess(response, ENUM.SERVICE_TYPE.SMARTHOME_ADDDEVICETOROOM);
            }

            @Override
            public void onFailure(Throwable throwable) {
                listener.OnFailed(ENUM.SERVICE_TYPE.SMARTHOME_ADDDEVICETOROOM);
            }
        });
    }

    /**
     * Builds the same room and target JSON as addDeviceToRoom but sends it as jsondel, so the
     * gateway gets the target to remove. A null listener is tolerated.
     */
    public void removeDeviceFromRoom(int ch_id, int dev_uid, int if_uid, String roomname, final ServiceListener listener) {
        roomname = roomname.replace(" ", "%20");
        String room = "{\"rooms\":[{\"title\":" + JSONObject.quote(roomname) + ",\"targets\":[{\"ch\":" + String.valueOf(ch_id) + ",\"dev\":" + String.valueOf(dev_uid) + ",\"if\":" + String.valueOf(if_uid) + "}]}]}";
        RequestParams params = new RequestParams();
        params.put("jsondel", room);
        HttpUtil.get(Global.GATEWAY_NETWORKURL, params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(String response) {
                if (listener != null)
                    listener.OnSuccess(response, ENUM.SERVICE_TYPE.SMARTHOME_REMOVEDEVICEFROMROOM);
            }

            @Override
            public void onFailure(Throwable throwable) {
                if (listener != null)
                    listener.OnFailed(ENUM.SERVICE_TYPE.SMARTHOME_REMOVEDEVICEFROMROOM);
            }
        });
    }

    /**
     * Sets a display name for a target key through the targetNames map.
     */
    public void addTargetname(String target, String name, final ServiceListener listener) {
        name = name.replace(" ", "%20");
        // Both parts are quoted before formatting. Example: target "1_5_3" and name "Desk Lamp"
        // give {"targetNames":{"1_5_3":"Desk%20Lamp"}}; only the name is space-replaced.
        String s = String.format("{\"targetNames\":{%s:%s}}", JSONObject.quote(target), JSONObject.quote(name));
        RequestParams params = new RequestParams();
        params.put("jsonsetall", s);
        HttpUtil.get(Global.GATEWAY_NETWORKURL, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String response) {
                listener.OnSuccess(response, ENUM.SERVICE_TYPE.SMARTHOME_ADDTARGETNAME);
            }

            @Override
            public void onFailure(Throwable throwable) {
                listener.OnFailed(ENUM.SERVICE_TYPE.SMARTHOME_ADDTARGETNAME);
            }
        });
    }

    /**
     * Adds one component to a scene: the target address plus the value to apply, written as
     * "value":switch_value next to the target object.
     */
    public void addDeviceToScene(int ch_id, int dev_uid, int if_uid, String scene_name, int switch_value, final ServiceListener listener) {
        scene_name = scene_name.replace(" ", "%20");
        String scene = "{\"scenes\":[{\"title\":" + JSONObject.quote(scene_name) + ",\"comps\":[{\"target\":{\"ch\":" + String.valueOf(ch_id) + ",\"dev\":" + String.valueOf(dev_uid) + ",\"if\":" + String.valueOf(if_uid) + "},\"value\":" + String.valueOf(switch_value) + "}]}]}";

        RequestParams params = new RequestParams();
        params.put("jsonsetall", scene);
        HttpUtil.get(Global.GATEWAY_NETWORKURL, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String response) {
                listener.OnSuccess(response, ENUM.SERVICE_TYPE.SMARTHOME_ADDDEVICETOSCENE);
            }

            @Override
            public void onFailure(Throwable throwable) {
                listener.OnFailed(ENUM.SERVICE_TYPE.SMARTHOME_ADDDEVICETOSCENE);
            }
        });
    }

    /**
     * Sends the same scene component without a value through jsondel. The title and target must
     * match what addDeviceToScene stored.
     */
    public void removeDeviceFromScene(int ch_id, int dev_uid, int if_uid, String scene_name, final ServiceListener listener) {
        scene_name = scene_name.replace(" ", "%20");
        String scene = "{\"scenes\":[{\"title\":" + JSONObject.quote(scene_name) + ",\"comps\":[{\"target\":{\"ch\":" + String.valueOf(ch_id) + ",\"dev\":" + String.valueOf(dev_uid) + ",\"if\":" + String.valueOf(if_uid) + "}}]}]}";

        RequestParams params = new RequestParams();
        params.put("jsondel", scene);
        HttpUtil.get(Global.GATEWAY_NETWORKURL, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String response) {
                listener.OnSuccess(response, ENUM.SERVICE_TYPE.SMARTHOME_REMOVEDEVICEFROMSCENE);
            }

            @Override
            public void onFailure(Throwable throwable) {
                listener.OnFailed(ENUM.SERVICE_TYPE.SMARTHOME_REMOVEDEVICEFROMSCENE);
            }
        });
    }

    /**
     * Sends the include command for the gateway uid. Only the acknowledgement comes back in this
     * call.
     */
    public void includeDevice(int gatewayuid, final ServiceListener listener) {
        RequestParams params = new RequestParams();
        params.put("json", String.format("{\"control\":{\"cmd\":\"include\",\"uid\":%d}}", gatewayuid));

        HttpUtil.get(Global.GATEWAY_SDKURL, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String response) {
                listener.OnSuccess(response, ENUM.SERVICE_TYPE.SMARTHOME_INCLUDEDEVICE);
            }

            @Override
            public void onFailure(Throwable throwable) {
                listener.OnFailed(ENUM.SERVICE_TYPE.SMARTHOME_INCLUDEDEVICE);
            }
        });
    }

    /**
     * Sends the exclude command, built the same way as includeDevice apart from the cmd string.
     */
    public void excludeDevice(int gatewayuid, final ServiceListener listener) {
        RequestParams params = new RequestParams();
        params.put("json", String.format("{\"control\":{\"cmd\":\"exclude\",\"uid\":%d}}", gatewayuid));

        HttpUtil.get(Global.GATEWAY_SDKURL, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String response) {
                listener.OnSuccess(response, ENUM.SERVICE_TYPE.SMARTHOME_EXCLUDEDEVICE);
            }

            @Override
            public void onFailure(Throwable throwable) {
                listener.OnFailed(ENUM.SERVICE_TYPE.SMARTHOME_EXCLUDEDEVICE);
            }
        });
    }

    /**
     * Sends the abort command. The reply is reported under SMARTHOME_EXCLUDEDEVICE, and a null
     * listener is allowed.
     */
    public void DoAbort(int gatewayuid, final ServiceListener listener) {
        RequestParams params = new RequestParams();
        params.put("json", String.format("{\"control\":{\"cmd\":\"abort\",\"uid\":%d}}", gatewayuid));

        HttpUtil.get(Global.GATEWAY_SDKURL, params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(String response) {
                if (listener != null)
                    listener.OnSuccess(response, ENUM.SERVICE_TYPE.SMARTHOME_EXCLUDEDEVICE);
            }

            @Override
            public void onFailure(Throwable throwable) {
                if (listener != null)
                    listener.OnFailed(ENUM.SERVICE_TYPE.SMARTHOME_EXCLUDEDEVICE);
            }
        });
    }

    public void SetSecurity(int gatewayuid, int nosecure, final ServiceListener listener) {
        RequestParams params = new RequestParams();
        String request = String.format("{\"control\":{\"cmd\":\"zwnosecure\",\"uid\":%d,\"val\":%d}}", gatewayuid, nosecure);
        // The full request is logged at error level. It holds only the two integers.
        Log.e("HttpService", "request: " + request);
        params.put("json", request);

        HttpUtil.get(Global.GATEWAY_SDKURL, params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(String response) {
                if (listener != null)
                    listener.OnSuccess(response, ENUM.SERVICE_TYPE.SMARTHOME_EXCLUDEDEVICE);
            }

            @Override
            public void onFailure(Throwable throwable) {
                if (listener != null)
                    listener.OnFailed(ENUM.SERVICE_TYPE.SMARTHOME_EXCLUDEDEVICE);
            }
        });
    }

    /**
     * Pages through events. start_index is sent in the "uid" field and num in "val"; for example,
     * (20, 10) gives "uid":20,"val":10. GetEvent below is a separate path through network.cgi.
     */
    public void getEvents(int start_index, int num, final ServiceListener listener) {
        RequestParams params = new RequestParams();
        params.put("json", String.format("{\"control\":{\"cmd\":\"getevent\",\"uid\":%d,\"val\":%d}}", start_index, num));

        HttpUtil.get(Global.GATEWAY_SDKURL, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String response) {
                listener.OnSuccess(response, ENUM.SERVICE_TYPE.SMARTHOME_GETEVENTS);
            }

            @Override
            public void onFailure(Throwable throwable) {
                listener.OnFailed(ENUM.SERVICE_TYPE.SMARTHOME_GETEVENTS);
            }
        });
    }

    /**
     * Creates a scene with a title and icon, using the same space replacement and quoting as
     * addRoom but under the "scenes" key.
     */
    public void addScene(String scenename, String iconname, final ServiceListener listener) {
        scenename = scenename.replace(" ", "%20");
        iconname = iconname.replace(" ", "%20");
        String s = "{\"scenes\":[{\"title\":" + JSONObject.quote(scenename) + ",\"icon_name\":" + JSONObject.quote(iconname) + "}]}";

        RequestParams params = new RequestParams();
        params.put("jsonsetall", s);
        HttpUtil.get(Global.GATEWAY_NETWORKURL, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String response) {
                listener.OnSuccess(response, ENUM.SERVICE_TYPE.SMARTHOME_ADDSCENE);
            }

            @Override
            public void onFailure(Throwable throwable) {
                listener.OnFailed(ENUM.SERVICE_TYPE.SMARTHOME_ADDSCENE);
            }
        });
    }

    /**
     * Deletes a scene by title through jsondel; the title must match the space-replaced form used
     * when it was created.
     */
    public void deleteScene(String scenename, final ServiceListener listener) {
        scenename = scenename.replace(" ", "%20");
        String s = "{\"scenes\":[{\"title\":" + JSONObject.quote(scenename) + "}]}";

        RequestParams params = new RequestParams();
        params.put("jsondel", s);
        HttpUtil.get(Global.GATEWAY_NETWORKURL, params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(String response) {
                listener.OnSuccess(response, ENUM.SERVICE_TYPE.SMARTHOME_DELSCENE);
            }

            @Override
            public void onFailure(Throwable throwable) {
                listener.OnFailed(ENUM.SERVICE_TYPE.SMARTHOME_DELSCENE);
            }
        });
    }

    /**
     * Sends a switch command. Channel 0 means no channel field is sent, so the value applies to
     * the device uid as a whole.
     */
    public void controlSwitch(int gatewayUid, int channel, int value, final ServiceListener listener) {
        RequestParams params = new RequestParams();
        String json = "";
        // Example: uid 12, channel 0 and value 1 give
        // {"control":{"cmd":"switch","uid":12,"val":1}}; channel 2 adds "chid":2 between uid and
        // val.
        if (channel == 0) {
            json = String.format("{\"control\":{\"cmd\":\"switch\",\"uid\":%d,\"val\":%d}}", gatewayUid, value);
        } else {
            json = String.format("{\"control\":{\"cmd\":\"switch\",\"uid\":%d,\"chid\":%d,\"val\":%d}}", gatewayUid, channel, value);
        }
        params.put("json", json);

        HttpUtil.get(Global.GATEWAY_SDKURL, params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(String response) {
                listener.OnSuccess(response, ENUM.SERVICE_TYPE.SMARTHOME_CONTROLSWITCH);
            }

            @Override
            public void onFailure(Throwable throwable) {
                listener.OnFailed(ENUM.SERVICE_TYPE.SMARTHOME_CONTROLSWITCH);
            }
        });
    }

    /**
     * Sends switch_color_set with a fixed-layout integer array as "val" and reports the reply
     * under SMARTHOME_CONTROLSWITCH.
     */
    public void switchColorSet(int gatewayUid, int state, int red, int blu, final ServiceListener listener) {
        JSONObject json = new JSONObject();
        try {
            JSONObject control = new JSONObject();

            control.put("cmd", "switch_color_set");

            control.put("uid", gatewayUid);

            // The array holds 11 integers: fixed values, then state, red and blu, each preceded by
            // its own fixed integer. Entries are positional, so inserting or reordering any put
            // changes the meaning of all later ones.
            JSONArray array = new JSONArray();
            array.put(5);
            array.put(0);

            array.put(0);
            array.put(1);
            array.put(0);
            array.put(2);
            array.put(state);

            array.put(3);
            array.put(red);
            array.put(4);
            array.put(blu);
            control.put("val", array);
            json.put("control", control);
        } catch (Exception e) {
            // The failure is only printed. The request below still goes out with whatever json
            // holds, which is an empty object if the failure happened before the final put.
            e.printStackTrace();
        }

        // json.toString() yields compact JSON with no spaces, which goes into the json parameter
        // like the String.format commands.
        RequestParams params = new RequestParams();
        params.put("json", json.toString());

        HttpUtil.get(Global.GATEWAY_SDKURL, params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(String response) {
                listener.OnSuccess(response, ENUM.SERVICE_TYPE.SMARTHOME_CONTROLSWITCH);
            }

            @Override
            public void onFailure(Throwable throwable) {
                listener.OnFailed(ENUM.SERVICE_TYPE.SMARTHOME_CONTROLSWITCH);
            }
        });
    }

    /**
     * Sends thermostatfan with val as the fan setting for the given uid.
     */
    public void controlThermostatFan(int gatewayUid, int val, final ServiceListener listener) {
        RequestParams params = new RequestParams();
        String json = String.format("{\"control\":{\"cmd\":\"thermostatfan\",\"uid\":%d,\"val\":%d}}", gatewayUid, val);
        params.put("json", json);
        HttpUtil.get(Global.GATEWAY_SDKURL, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String response) {
                listener.OnSuccess(response, ENUM.SERVICE_TYPE.SMARTHOME_CONTROLTHERMOSTATFAN);
            }

            @Override
            public void onFailure(Throwable throwable) {
                listener.OnFailed(ENUM.SERVICE_TYPE.SMARTHOME_CONTROLTHERMOSTATFAN);
            }

        });
    }

    /**
     * Sends the temperature and unit as separate integer fields, "temp" and "unit", rather than
     * one "val".
     */
    public void controlThermostatTemperature(int gatewayUid, int temp, int unit, final ServiceListener listener) {
        RequestParams params = new RequestParams();
        String json = String.format("{\"control\":{\"cmd\":\"thermostattemp\",\"uid\":%d,\"temp\":%d,\"unit\":%d}}", gatewayUid, temp, unit);
        params.put("json", json);
        HttpUtil.get(Global.GATEWAY_SDKURL, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String response) {
                listener.OnSuccess(response, ENUM.SERVICE_TYPE.SMARTHOME_CONTROLTHERMOSTATTEMP);
            }

            @Override
            public void onFailure(Throwable throwable) {
                listener.OnFailed(ENUM.SERVICE_TYPE.SMARTHOME_CONTROLTHERMOSTATTEMP);
            }

        });
    }

    /**
     * Sends thermostatmode with an integer val, using the same shape as controlThermostatFan.
     */
    public void controlThermostatMode(int gatewayUid, int val, final ServiceListener listener) {
        RequestParams params = new RequestParams();
        String json = String.format("{\"control\":{\"cmd\":\"thermostatmode\",\"uid\":%d,\"val\":%d}}", gatewayUid, val);

        params.put("json", json);
        HttpUtil.get(Global.GATEWAY_SDKURL, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String response) {
                listener.OnSuccess(response, ENUM.SERVICE_TYPE.SMARTHOME_CONTROLTHERMOSTATMODE);
            }

            @Override
            public void onFailure(Throwable throwable) {
                listener.OnFailed(ENUM.SERVICE_TYPE.SMARTHOME_CONTROLTHERMOSTATMODE);
            }

        });
    }

    /**
     * Runs a stored scene by title through the doscene parameter, sending the title as a plain
     * value rather than JSON.
     */
    public void performScene(String scenename, final ServiceListener listener) {
        scenename = scenename.replace(" ", "%20");
        RequestParams params = new RequestParams();
        // The title gets the same space replacement as when the scene was created, so both forms
        // match.
        params.put("doscene", scenename);
        HttpUtil.get(Global.GATEWAY_NETWORKURL, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String response) {
                listener.OnSuccess(response, ENUM.SERVICE_TYPE.PERFORMSCENE);
            }

            @Override
            public void onFailure(Throwable throwable) {
                listener.OnFailed(ENUM.SERVICE_TYPE.PERFORMSCENE);
            }
        });
    }


    // Camera
    public void AddCamera(String name, String uid, String password, final ServiceListener listener) {
        // Names are not space-replaced here. The JSON goes through JsonSetAll, which strips every
        // "%" and percent-encodes the whole string.
        String json = "{\"cameras\":[{\"display\":" + JSONObject.quote(name) + ",\"uid\":" + JSONObject.quote(uid) + ",\"password\":" + JSONObject.quote(password) + "}]}";
        JsonSetAll(json, listener, ENUM.SERVICE_TYPE.SMARTHOME_ADDCAMERA);
    }

    /**
     * Removes a camera entry by its uid through JsonDel.
     */
    public void DeleteCamera(String uid, final ServiceListener listener) {
        String json = "{\"cameras\":[{\"uid\":" + JSONObject.quote(uid) + "}]}";
        JsonDel(json, listener, ENUM.SERVICE_TYPE.SMARTHOME_DELCAMERA);
    }

    public void DeleteCameraFromRoom(String roomName, ServiceListener listener) {
        // Unlinks the camera by overwriting the room's camera and camera_password with empty
        // strings through jsonsetall, not by deleting the room.
        String json = "{\"rooms\":[{\"title\":" + JSONObject.quote(roomName) + ",\"camera\":\"\",\"camera_password\":\"\"}]}";
        JsonSetAll(json, listener, ENUM.SERVICE_TYPE.SMARTHOME_ADDDEVICETOROOM);
    }

    /**
     * Appends eventNum unencoded to jsongetevent. HttpConnect skips URL logging for this service
     * type.
     */
    public void GetEvent(int eventNum, ServiceListener listener) {
        String url = Global.GATEWAY_NETWORKURL + "?jsongetevent=" + eventNum;
        HttpConnect(url, listener, ENUM.SERVICE_TYPE.SMARTHOME_GETEVENTS);
    }

    /**
     * Links a camera to a room by storing its uid and password on the room entry.
     */
    public void AddCameraToRoom(String roomName, String uid, String password, final ServiceListener listener) {
        String json = "{\"rooms\":[{\"title\":" + JSONObject.quote(roomName) + ",\"camera\":" + JSONObject.quote(uid) + ",\"camera_password\":" + JSONObject.quote(password) + "}]}";
        JsonSetAll(json, listener, ENUM.SERVICE_TYPE.SMARTHOME_ADDDEVICETOROOM);
    }


    /**
     * Shared path for jsonsetall requests that go through HttpConnect rather than HttpUtil.
     */
    public void JsonSetAll(String val, final ServiceListener listener, ENUM.SERVICE_TYPE service_type) {
        // the value may carry camera passwords, so only its size is logged
        Log.e("JsonSetAll", "val length: " + val.length());
        // Every "%" is removed before encoding, so a pre-escaped "%20" would arrive as "20".
        // Uri.encode then percent-encodes braces, quotes and colons so the JSON survives as one
        // query value.
        String url = Global.GATEWAY_NETWORKURL + "?jsonsetall=" + Uri.encode(val.replace("%", ""), "UTF-8");
        HttpConnect(url, listener, service_type);
    }

    /**
     * Same path as JsonSetAll but with the jsonrename query; the full value is logged.
     */
    public void JsonRename(String val, final ServiceListener listener, ENUM.SERVICE_TYPE service_type) {
        Log.e("JsonRename", "val: " + val);
        String url = Global.GATEWAY_NETWORKURL + "?jsonrename=" + Uri.encode(val.replace("%", ""), "UTF-8");
        HttpConnect(url, listener, service_type);
    }

    /**
     * Same path with the jsondel query, used by DeleteCamera; the full value is logged.
     */
    public void JsonDel(String val, final ServiceListener listener, ENUM.SERVICE_TYPE service_type) {
        Log.e("JsonDel", "val: " + val);
        String url = Global.GATEWAY_NETWORKURL + "?jsondel=" + Uri.encode(val.replace("%", ""), "UTF-8");
        HttpConnect(url, listener, service_type);
    }

    /**
     * The NTP and time-zone getters and setters build a network.cgi query and pass the caller's
     * service_type through HttpConnect unchanged.
     */
    public void GetNtpServer(final ServiceListener listener, ENUM.SERVICE_TYPE service_type) {
        String url = Global.GATEWAY_NETWORKURL + "?getntpserver";
        HttpConnect(url, listener, service_type);
    }

    public void SetNtpServer(String ip, final ServiceListener listener, ENUM.SERVICE_TYPE service_type) {
        // The ip is appended as is, with no encoding, so it must already be URL-safe.
        String url = Global.GATEWAY_NETWORKURL + "?setntpserver=" + ip;
        HttpConnect(url, listener, service_type);
    }

    public void GetNtpSyncTime(final ServiceListener listener, ENUM.SERVICE_TYPE service_type) {
        String url = Global.GATEWAY_NETWORKURL + "?getntpsynctime";
        HttpConnect(url, listener, service_type);
    }

    public void SetNtpSyncTime(String time, final ServiceListener listener, ENUM.SERVICE_TYPE service_type) {
        // time is appended raw, in whatever format the caller supplies.
        String url = Global.GATEWAY_NETWORKURL + "?setntpsynctime=" + time;
        HttpConnect(url, listener, service_type);
    }

    public void GetTimeZone(final ServiceListener listener, ENUM.SERVICE_TYPE service_type) {
        String url = Global.GATEWAY_NETWORKURL + "?gettimezone";
        HttpConnect(url, listener, service_type);
    }

    public void SetTimeZone(String timezone, final ServiceListener listener, ENUM.SERVICE_TYPE service_type) {
        // timezone is appended unencoded; a value containing "&", "+" or spaces would change the
        // query.
        String url = Global.GATEWAY_NETWORKURL + "?settimezone=" + timezone;
        HttpConnect(url, listener, service_type);
    }

    /**
     * Router calls go to Global.ROUTER_URL rather than the gateway and send no credentials in this
     * code. The listener may be null in all four of them.
     */
    public void GetRouterWifiInfo(final ServiceListener listener) {
        String url = Global.ROUTER_URL + "AppGetAllWifi?";
        HttpUtil.get(url, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(final String response) {
                if (listener != null)
                    listener.OnSuccess(response, ENUM.SERVICE_TYPE.GET_ROUTER_WIFI_INFO);
            }

            @Override
            public void onFailure(Throwable throwable) {
                if (listener != null) {
                    listener.OnFailed(ENUM.SERVICE_TYPE.GET_ROUTER_WIFI_INFO);
                }
            }
        });
    }

    public void SetRouterWifiInfo(final ServiceListener listener, String g24ssid, String g24pwd, String g58ssid, String g58pwd) {
        // Each SSID and password is percent-encoded separately, so "&" or spaces in a password
        // stay within its own parameter.
        String url = Global.ROUTER_URL + "AppSetAllWifi?g24ssid=" + Uri.encode(g24ssid) + "&g24pwd=" + Uri.encode(g24pwd)
                + "&g58ssid=" + Uri.encode(g58ssid) + "&g58pwd=" + Uri.encode(g58pwd);
        HttpUtil.get(url, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(String response) {
                if (listener != null)
                    listener.OnSuccess(response, ENUM.SERVICE_TYPE.SET_ROUTER_WIFI_INFO);
            }

            @Override
            public void onFailure(Throwable throwable) {
                if (listener != null) {
                    listener.OnFailed(ENUM.SERVICE_TYPE.SET_ROUTER_WIFI_INFO);
                }
            }
        });
    }

    public void GetRouterWifiMode(final ServiceListener listener) {
        // Reads the router's Wi-Fi mode with type=get; the response is passed through unparsed.
        String url = Global.ROUTER_URL + "AppWifiControl?type=get";
        HttpUtil.get(url, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String response) {
                if (listener != null)
                    listener.OnSuccess(response, ENUM.SERVICE_TYPE.GET_ROUTER_WIFI_MODE);
            }

            @Override
            public void onFailure(Throwable throwable) {
                if (listener != null) {
                    listener.OnFailed(ENUM.SERVICE_TYPE.GET_ROUTER_WIFI_MODE);
                }
            }
        });
    }

    public void SetRouterWifiMode(final ServiceListener listener, int mode) {
        // Writes the integer mode as the value parameter, alongside type=set.
        String url = Global.ROUTER_URL + "AppWifiControl?type=set&value=" + mode;
        HttpUtil.get(url, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String response) {
                if (listener != null)
                    listener.OnSuccess(response, ENUM.SERVICE_TYPE.SET_ROUTER_WIFI_MODE);
            }

            @Override
            public void onFailure(Throwable throwable) {
                if (listener != null) {
                    listener.OnFailed(ENUM.SERVICE_TYPE.SET_ROUTER_WIFI_MODE);
                }
            }
        });
    }

    /**
     * Runs one GET on a pool thread and calls the listener from that thread, not the caller's. It
     * returns at once.
     */
    public void HttpConnect(final String urlip, final ServiceListener listener, final ENUM.SERVICE_TYPE service_type) {
        executorService.execute(new Runnable() {

            @Override
            public void run() {
                HttpURLConnection conn = null;
                try {
                    // Event polling is left out of the log, presumably to limit noise.
                    if (service_type != ENUM.SERVICE_TYPE.SMARTHOME_GETEVENTS) {
                        // the query may carry passwords, so only the part before it is logged
                        int query = urlip.indexOf('?');
                        // Only the part before "?" is logged; query strings such as a camera
                        // password from AddCamera stay out of the log.
                        Log.e("HttpService", "urlip: " + (query < 0 ? urlip : urlip.substring(0, query)));
                    }
                    URL url = new URL(urlip);
                    conn = (HttpURLConnection) url.openConnection();
                    // The read timeout is 10 s and the connect timeout 15 s. Either timeout throws
                    // and ends in OnFailed.
                    conn.setReadTimeout(10000);
                    conn.setConnectTimeout(15000);
                    conn.setRequestMethod("GET");
                    conn.setRequestProperty("Content-type", "text/html");
                    conn.setRequestProperty("Accept-Charset", "utf-8");
                    conn.setRequestProperty("contentType", "utf-8");
                    // Credentials are read fresh from Global.current_gateway for each request, so
                    // a gateway switch applies to the next call.
                    String userinfo = Global.current_gateway.user_id + ":" + Global.current_gateway.user_password;
                    conn.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(userinfo.getBytes(), Base64.NO_WRAP));
                    conn.connect();
                    // HttpURLConnection throws here for status 400 and above, so an HTTP error
                    // status reaches the catch block as a failure.
                    InputStream inputStream = conn.getInputStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                    StringBuffer buffer = new StringBuffer();
                    String line = null;

                    // readLine drops line terminators, so a multi-line body arrives joined into a
                    // single line.
                    while ((line = reader.readLine()) != null) {
                        buffer.append(line);
                    }
                    reader.close();
                    inputStream.close();
                    // Encoding to UTF-8 and decoding back returns the same string; the actual
                    // decoding happened in InputStreamReader with the platform default charset.
                    byte[] utf8Bytes = buffer.toString().getBytes("UTF-8");
                    String r_data = new String(utf8Bytes, "UTF-8");

                    // A null listener is allowed; the response is then discarded.
                    if (listener != null)
                        listener.OnSuccess(r_data, service_type);

                } catch (Exception e) {
                    // Any exception, whether a malformed URL, a timeout, an HTTP error or a read
                    // failure, is reported as OnFailed with the same service_type.
                    if (listener != null)
                        listener.OnFailed(service_type);
                    e.printStackTrace();
                } finally {
                    // Runs whether the request succeeded or failed, releasing the connection. conn
                    // stays null only if the URL or openConnection failed.
                    if (conn != null)
                        conn.disconnect();
                }
            }
        });
    }

    // TUTK
    public boolean connectTUTK() {
        // Blocks the calling thread until a P2P callback reports a result, then returns whether
        // the tunnel is up. It must not run on a thread that the callbacks themselves need.
        wait = true;

        // Ports requested from the peer for local mapping; only port 80 is looked up later.
        List<Integer> lP2pPort = new ArrayList<>();
        lP2pPort.add(554);
        lP2pPort.add(80);
        lP2pPort.add(81);
        lP2pPort.add(9001);
        lP2pPort.add(8080);
        lP2pPort.add(10000);

        // Starts the asynchronous connection. One listener reports the initial result and the
        // other reports a later loss; both clear wait.
        ZenvivioP2PManager.getInstance().CreateP2PManagerFromID(
                application,
                HttpServiceManager.UID,
                8,
                "rdz.orbwebsys.com",
                lP2pPort,
                new ZenvivioP2PManager.P2P_OnConnectionReadyListener() {

                    @Override
                    public void onConnect(int result, P2PManager mgr) {
                        // A result of 0 is success; any other value ends the wait with connected
                        // false.
                        if (result == 0) {
                            mP2PManager = mgr;
                            final int port = 80;
                            String port80Url = "http://127.0.0.1:" + mP2PManager.getLocalPort(port);
                            Global.GATEWAY_SDKURL = port80Url + "/sdk.cgi";
                            Global.GATEWAY_NETWORKURL = port80Url + "/network.cgi";
                            // The URLs are set before wait is cleared, so the caller sees the new
                            // addresses as soon as connectTUTK returns true.
                            wait = false;
                            connected = true;
                        } else {
                            // Failure leaves Global.GATEWAY_SDKURL and GATEWAY_NETWORKURL as they
                            // were.
                            wait = false;
                            connected = false;
                        }
                    }
                },
                new P2PManager.P2P_OnConnectionLostListener() {

                    @Override
                    public void onConnectionLost(String id, int code) {
                        // Marks the link down even when a mapped manager is still available; the
                        // URLs in Global are not changed here.
                        wait = false;
                        connected = false;
                        // If the current manager still has its port mapped, nothing else is done.
                        if (mP2PManager != null && mP2PManager.isPortMapped()) {
                            return;
                        }
                        // Otherwise it adopts the manager registered under the lost id if that one
                        // is still mapped; if not, mP2PManager keeps its old value.
                        P2PManager mgr = ZenvivioP2PManager.getInstance().getP2PManagerFromID(id);
                        if (mgr != null && mgr.isPortMapped()) {
                            mP2PManager = mgr;
                            return;
                        }
                    }
                });

        // Polls every 2 s rather than waiting on a lock. It returns only after a callback has
        // cleared wait, so if neither callback fires, it never returns.
        while (wait) {
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // Returns connected, which is true only if onConnect reported 0 and no loss was reported
        // before the poll ended.
        return connected;
    }

}
