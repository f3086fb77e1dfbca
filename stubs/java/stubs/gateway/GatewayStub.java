/*
 * Stand-in for the smart-home gateway the app commands: a small HTTP server on 127.0.0.1 answering
 * sdk.cgi, network.cgi and goform/ from in-memory state seeded from stubs/gateway.json (or the file
 * the system property "gateway.seed" names). Every request needs Basic auth with the seeded user.
 * Start it with GatewayStub.start(port[, routerPort]) or as a program:
 * java stubs.gateway.GatewayStub <port> [<routerPort>]; port 0 takes a free port. The optional router
 * listener answers only /goform/, like the router beside the gateway.
 */
package stubs.gateway;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class GatewayStub implements HttpHandler {

    private static final String OK = "ok<br>";

    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final HttpServer server;
    private HttpServer router;
    /** The seed document, changed in place. */
    private final JSONObject state;
    private final JSONArray devices;
    /** The jsongetall document. */
    private JSONObject config;
    private String backup;
    /** Events in jsongetevent form plus "msg"; "sequence" is shared with getevent's "seq". */
    private final List<JSONObject> events = new ArrayList<>();
    private int seq;
    private int included;
    private long datTs = System.currentTimeMillis() / 1000;

    public static GatewayStub start(int port) throws IOException {
        return start(port, -1);
    }

    /** routerPort below 0 opens no router listener; 0 takes a free port. */
    public static GatewayStub start(int port, int routerPort) throws IOException {
        return new GatewayStub(port, routerPort);
    }

    public static void main(String[] args) throws IOException {
        GatewayStub g = start(args.length > 0 ? Integer.parseInt(args[0]) : 0, args.length > 1 ? Integer.parseInt(args[1]) : -1);
        System.out.println("gateway http://127.0.0.1:" + g.port() + (g.router != null ? " router http://127.0.0.1:" + g.routerPort() : ""));
    }

    private GatewayStub(int port, int routerPort) throws IOException {
        String file = System.getProperty("gateway.seed", "stubs/gateway.json");
        try {
            state = new JSONObject(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
            devices = state.getJSONArray("devices");
            config = state.getJSONObject("config");
            for (int i = 0; i < devices.length(); i++) {
                JSONArray channels = devices.getJSONObject(i).getJSONArray("channel");
                for (int j = 0; j < channels.length(); j++) {
                    if (!channels.getJSONObject(j).has("lastbeattime"))
                        stamp(channels.getJSONObject(j));
                }
            }
        } catch (JSONException e) {
            throw new IOException("bad seed " + file, e);
        }
        server = listen(port, "/");
        if (routerPort >= 0)
            router = listen(routerPort, "/goform/");
    }

    private HttpServer listen(int port, String path) throws IOException {
        HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        s.createContext(path, this);
        s.setExecutor(pool);
        s.start();
        return s;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** -1 when no router listener was opened. */
    public int routerPort() {
        return router == null ? -1 : router.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        if (router != null)
            router.stop(0);
        pool.shutdownNow();
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        int code = 200;
        String body;
        try {
            if (!authorized(ex.getRequestHeaders().getFirst("Authorization"))) {
                ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"gateway\"");
                code = 401;
                body = "Unauthorized";
            } else {
                synchronized (this) {
                    body = answer(ex.getRequestURI().getPath(), params(ex.getRequestURI().getRawQuery()));
                }
            }
        } catch (NoSuchElementException e) {
            code = 404;
            body = String.valueOf(e.getMessage());
        } catch (Exception e) {
            code = 400;
            body = String.valueOf(e);
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        OutputStream out = ex.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private boolean authorized(String header) {
        if (header == null || !header.startsWith("Basic "))
            return false;
        try {
            String given = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
            return given.equals(state.getString("user") + ":" + state.getString("password"));
        } catch (IllegalArgumentException | JSONException e) {
            return false;
        }
    }

    /**
     * Splits the raw query at '&' and decodes keys and values once, as form data ('+' is a space):
     * loopj's RequestParams form-encodes, HttpConnect sends Uri.encode'd or plain values. The
     * RequestParams helpers send each space as a literal "%20" inside the value, which the gateway
     * stores as a space, as HttpConnect's values arrive. A part without '=' (?reboot&, ?jsongetall)
     * is a key with an empty value.
     */
    private static Map<String, String> params(String query) throws IOException {
        Map<String, String> map = new LinkedHashMap<>();
        if (query == null)
            return map;
        for (String part : query.split("&")) {
            if (part.isEmpty())
                continue;
            int eq = part.indexOf('=');
            String key = eq < 0 ? part : part.substring(0, eq);
            map.put(URLDecoder.decode(key, "UTF-8"), eq < 0 ? "" : URLDecoder.decode(part.substring(eq + 1), "UTF-8").replace("%20", " "));
        }
        return map;
    }

    private String answer(String path, Map<String, String> p) throws Exception {
        if (path.endsWith("/sdk.cgi"))
            return sdk(new JSONObject(p.get("json")).getJSONObject("control"));
        if (path.endsWith("/network.cgi") && !p.isEmpty()) {
            String cmd = p.keySet().iterator().next();
            return network(cmd, p.get(cmd));
        }
        if (path.startsWith("/goform/"))
            return goform(path.substring("/goform/".length()), p);
        throw new NoSuchElementException("no such page " + path);
    }

    // ------------------------------------------------------------------ sdk.cgi

    private String sdk(JSONObject c) throws JSONException {
        String cmd = c.getString("cmd");
        int uid = c.optInt("uid");
        JSONObject reply = new JSONObject().put("control", new JSONObject().put("cmd", cmd).put("uid", uid).put("respcode", 100));
        switch (cmd) {
            case "getinterface":
                return new JSONObject().put("iface", new JSONArray().put(state.getJSONObject("iface"))).toString();
            case "getdevice":
                // The interface uid lists every device; a device uid lists that one device.
                JSONArray list = devices;
                if (uid != ifaceUid()) {
                    JSONObject d = device(uid);
                    list = new JSONArray().put(d != null ? d : new JSONObject().put("code", "00000000").put("uid", uid));
                }
                return new JSONObject().put("device", list).toString();
            case "include":
                include();
                break;
            case "exclude":
                exclude(uid);
                break;
            case "abort":
                // Inclusion and exclusion finish at once here, so there is no running mode to end.
                break;
            case "zwnosecure":
                state.put("zwnosecure", c.getInt("val"));
                break;
            case "getevent":
                // The app sends the last sequence it has seen in "val".
                JSONArray out = new JSONArray();
                for (JSONObject e : events) {
                    if (e.getInt("sequence") > c.getInt("val"))
                        out.put(new JSONObject().put("chid", e.getInt("channelID")).put("code", e.getInt("eventCode"))
                                .put("msg", e.getString("msg")).put("seq", e.getInt("sequence"))
                                .put("time", format(e.getLong("timeStamp") * 1000)).put("uid", e.getInt("uid")));
                }
                reply.put("event", out);
                break;
            case "switch":
                apply(uid, channel(uid, "chid", c.has("chid") ? c.getInt("chid") : -1), c.getInt("val"));
                break;
            case "switch_color_set":
                colour(uid, c.getJSONArray("val"));
                break;
            case "thermostatfan":
                apply(uid, channel(uid, "functype", 32), c.getInt("val"));
                break;
            case "thermostatmode":
                apply(uid, channel(uid, "functype", 33), c.getInt("val"));
                break;
            case "thermostattemp":
                JSONObject ch = channel(uid, "functype", 34);
                ch.put("sensorunit", c.getInt("unit"));
                apply(uid, ch, c.getInt("temp"));
                break;
            default:
                throw new IllegalArgumentException("unknown cmd " + cmd);
        }
        return reply.toString();
    }

    private int ifaceUid() throws JSONException {
        return state.getJSONObject("iface").getInt("uid");
    }

    private JSONObject device(int uid) throws JSONException {
        for (int i = 0; i < devices.length(); i++) {
            if (devices.getJSONObject(i).getInt("uid") == uid)
                return devices.getJSONObject(i);
        }
        return null;
    }

    /** The device's channel whose key has value, or its first channel when value is below 0. */
    private JSONObject channel(int uid, String key, int value) throws JSONException {
        JSONObject d = device(uid);
        JSONArray channels = d == null ? new JSONArray() : d.getJSONArray("channel");
        for (int i = 0; i < channels.length(); i++) {
            if (value < 0 || channels.getJSONObject(i).getInt(key) == value)
                return channels.getJSONObject(i);
        }
        throw new NoSuchElementException("no channel " + key + "=" + value + " on device " + uid);
    }

    /** Thermostat channels keep their value in sensorvalue, all others in basicvalue. */
    private void apply(int uid, JSONObject ch, int value) throws JSONException {
        int f = ch.getInt("functype");
        ch.put(f >= 32 && f <= 34 ? "sensorvalue" : "basicvalue", value);
        // Codes as DeviceEventsService applies them: 4104/4107 basicValue, 4801 temperature with
        // its unit, 4802/4803 sensorValue, 5002 status (with the colour for functype 41).
        int code = f == 23 ? 4104 : f == 24 || f == 30 ? 4107 : f == 32 ? 4802 : f == 33 ? 4803 : f == 34 ? 4801 : 5002;
        event(uid, ch, code, "Value changed");
    }

    /** val is [n, index, value, ...]: n index/value pairs into switch_color.comp_value. */
    private void colour(int uid, JSONArray val) throws JSONException {
        JSONObject ch = channel(uid, "functype", 41);
        if (!ch.has("switch_color"))
            ch.put("switch_color", new JSONObject().put("comp_value", new JSONArray()));
        JSONArray comps = ch.getJSONObject("switch_color").getJSONArray("comp_value");
        for (int i = 0; i < val.getInt(0); i++) {
            int index = val.getInt(1 + 2 * i);
            while (comps.length() <= index)
                comps.put(new JSONObject().put("value", 0));
            comps.getJSONObject(index).put("value", val.getInt(2 + 2 * i));
        }
        event(uid, ch, 5002, "Colour changed");
    }

    /** Adds the next device of the seed's "include" list at once, with a new uid. */
    private void include() throws JSONException {
        JSONArray kinds = state.getJSONArray("include");
        JSONObject d = new JSONObject(kinds.getJSONObject(included++ % kinds.length()).toString());
        int uid = ifaceUid();
        for (int i = 0; i < devices.length(); i++)
            uid = Math.max(uid, devices.getJSONObject(i).getInt("uid"));
        uid = uid + 1 == 510 ? 511 : uid + 1;
        JSONArray channels = d.getJSONArray("channel");
        for (int j = 0; j < channels.length(); j++)
            stamp(channels.getJSONObject(j));
        devices.put(d.put("uid", uid));
        event(uid, new JSONObject().put("chid", 0), 1002, "Device included");
    }

    /** Removes the device with that uid, or else the most recently added one. */
    private void exclude(int uid) throws JSONException {
        int index = devices.length() - 1;
        for (int i = 0; i < devices.length(); i++) {
            if (devices.getJSONObject(i).getInt("uid") == uid)
                index = i;
        }
        if (index < 0)
            return;
        int gone = devices.getJSONObject(index).getInt("uid");
        devices.remove(index);
        event(gone, new JSONObject().put("chid", 0), 1003, "Device excluded");
    }

    private void event(int uid, JSONObject ch, int code, String msg) throws JSONException {
        long now = stamp(ch);
        JSONObject e = new JSONObject().put("uid", uid).put("channelID", ch.getInt("chid")).put("eventCode", code)
                .put("sequence", ++seq).put("timeStamp", now / 1000).put("basicValue", ch.optInt("basicvalue"))
                .put("sensorValue", ch.optInt("sensorvalue")).put("dataUnit", ch.optInt("sensorunit")).put("msg", msg);
        if (ch.has("switch_color"))
            e.put("switch_color", new JSONObject(ch.getJSONObject("switch_color").toString()));
        events.add(e);
    }

    private static long stamp(JSONObject ch) throws JSONException {
        long now = System.currentTimeMillis();
        ch.put("lastbeattime", format(now)).put("lastbeattime_utc", now);
        return now;
    }

    private static String format(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(millis));
    }

    // ------------------------------------------------------------------ network.cgi

    private String network(String cmd, String v) throws JSONException {
        JSONObject ntp = state.getJSONObject("ntp");
        switch (cmd) {
            case "getswversion":
                return state.getString("version") + "<br>";
            case "getTUTKuuid":
                return state.getString("tutkUuid") + "<br>";
            case "jsongetall":
                return config.toString();
            case "jsonsetall":
                setAll(new JSONObject(v));
                break;
            case "jsondel":
                del(new JSONObject(v));
                break;
            case "jsonrename":
                rename(new JSONArray(v));
                break;
            case "doscene":
                JSONObject scene = find(config.getJSONArray("scenes"), "title", v);
                if (scene == null)
                    throw new NoSuchElementException("no scene " + v);
                JSONArray comps = scene.getJSONArray("comps");
                for (int i = 0; i < comps.length(); i++) {
                    JSONObject t = comps.getJSONObject(i).getJSONObject("target");
                    if (device(t.getInt("dev")) != null)
                        apply(t.getInt("dev"), channel(t.getInt("dev"), "chid", t.getInt("ch")), comps.getJSONObject(i).getInt("value"));
                }
                return OK;
            case "jsongetevent":
                JSONArray log = new JSONArray();
                int from = Integer.parseInt(v);
                for (JSONObject e : events) {
                    if (e.getInt("sequence") >= from) {
                        JSONObject copy = new JSONObject(e.toString());
                        copy.remove("msg");
                        log.put(copy);
                    }
                }
                return new JSONObject().put("eventLog", log).put("send.dat_ts", datTs) + "<br>";
            case "getntpserver":
                return ntp.getString("server") + "<br>";
            case "getntpsynctime":
                return ntp.getString("synctime") + "<br>";
            case "gettimezone":
                return ntp.getString("timezone") + "<br>";
            case "setntpserver":
                ntp.put("server", v);
                return OK;
            case "setntpsynctime":
                ntp.put("synctime", Integer.parseInt(v));
                return OK;
            case "settimezone":
                ntp.put("timezone", Integer.parseInt(v));
                return OK;
            case "reboot":
                // The stand-in keeps its state and answers at once.
                return OK;
            case "backupappconfig":
                backup = config.toString();
                return OK;
            case "restoreappconfig":
                if (backup == null)
                    throw new NoSuchElementException("no backup");
                config = new JSONObject(backup);
                state.put("config", config);
                break;
            default:
                throw new IllegalArgumentException("unknown command " + cmd);
        }
        datTs = Math.max(datTs + 1, System.currentTimeMillis() / 1000);
        return OK;
    }

    private static String idKey(String collection) {
        return collection.equals("cameras") ? "uid" : "title";
    }

    private static JSONObject find(JSONArray list, String key, String id) throws JSONException {
        int at = findIndex(list, key, id);
        return at < 0 ? null : list.getJSONObject(at);
    }

    private static int findIndex(JSONArray list, String key, String id) throws JSONException {
        for (int i = 0; i < list.length(); i++) {
            if (list.getJSONObject(i).optString(key).equals(id))
                return i;
        }
        return -1;
    }

    /** Adds or updates entries by title (cameras by uid); targetNames entries by key. */
    private void setAll(JSONObject req) throws JSONException {
        for (Iterator<String> it = req.keys(); it.hasNext(); ) {
            String key = it.next();
            if (req.get(key) instanceof JSONObject) {
                if (!config.has(key))
                    config.put(key, new JSONObject());
                merge(config.getJSONObject(key), req.getJSONObject(key));
                continue;
            }
            if (!config.has(key))
                config.put(key, new JSONArray());
            JSONArray list = config.getJSONArray(key);
            JSONArray items = req.getJSONArray(key);
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                JSONObject entry = find(list, idKey(key), item.optString(idKey(key)));
                if (entry == null) {
                    entry = new JSONObject().put(idKey(key), item.optString(idKey(key)));
                    if (key.equals("rooms"))
                        entry.put("icon_name", "").put("camera", "").put("camera_password", "").put("targets", new JSONArray());
                    if (key.equals("scenes"))
                        entry.put("icon_name", "").put("comps", new JSONArray());
                    list.put(entry);
                }
                merge(entry, item);
            }
        }
    }

    /**
     * Nested objects merge; nested arrays take new items, where an item with a "target" replaces
     * the one with the same target (comps, triggers) and any other item is added unless present.
     */
    private static void merge(JSONObject dst, JSONObject src) throws JSONException {
        for (Iterator<String> it = src.keys(); it.hasNext(); ) {
            String key = it.next();
            Object v = src.get(key);
            Object d = dst.opt(key);
            if (v instanceof JSONObject && d instanceof JSONObject) {
                merge((JSONObject) d, (JSONObject) v);
            } else if (v instanceof JSONArray && d instanceof JSONArray) {
                JSONArray have = (JSONArray) d;
                JSONArray add = (JSONArray) v;
                for (int i = 0; i < add.length(); i++) {
                    Object item = add.get(i);
                    int at = -1;
                    for (int j = 0; j < have.length() && at < 0; j++) {
                        if (matches(key(item), key(have.get(j))) && matches(key(have.get(j)), key(item)))
                            at = j;
                    }
                    if (at < 0)
                        have.put(item);
                    else
                        have.put(at, item);
                }
            } else {
                dst.put(key, v);
            }
        }
    }

    /**
     * Deletes entries by title (cameras by uid). An entry that carries nested items deletes only
     * those items (room targets, scene or macro comps, triggers) from the stored entry.
     */
    private void del(JSONObject req) throws JSONException {
        for (Iterator<String> it = req.keys(); it.hasNext(); ) {
            String key = it.next();
            if (req.get(key) instanceof JSONObject) {
                for (Iterator<String> names = req.getJSONObject(key).keys(); names.hasNext(); )
                    config.optJSONObject(key).remove(names.next());
                continue;
            }
            JSONArray list = config.getJSONArray(key);
            JSONArray items = req.getJSONArray(key);
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                int at = findIndex(list, idKey(key), item.optString(idKey(key)));
                if (at < 0)
                    continue;
                boolean nested = false;
                for (Iterator<String> k = item.keys(); k.hasNext(); ) {
                    Object v = item.get(k.next());
                    nested |= v instanceof JSONObject || v instanceof JSONArray;
                }
                if (nested)
                    prune(list.getJSONObject(at), item);
                else
                    list.remove(at);
            }
        }
    }

    private static void prune(JSONObject dst, JSONObject src) throws JSONException {
        for (Iterator<String> it = src.keys(); it.hasNext(); ) {
            String key = it.next();
            Object v = src.get(key);
            Object d = dst.opt(key);
            if (v instanceof JSONObject && d instanceof JSONObject) {
                prune((JSONObject) d, (JSONObject) v);
            } else if (v instanceof JSONArray && d instanceof JSONArray) {
                JSONArray have = (JSONArray) d;
                JSONArray gone = (JSONArray) v;
                for (int i = 0; i < gone.length(); i++) {
                    for (int j = have.length() - 1; j >= 0; j--) {
                        if (matches(gone.get(i), have.get(j)))
                            have.remove(j);
                    }
                }
            }
        }
    }

    /** An item of a nested array is known by its target, if it has one. */
    private static Object key(Object item) {
        return item instanceof JSONObject && ((JSONObject) item).has("target") ? ((JSONObject) item).opt("target") : item;
    }

    /** Whether every key of pattern has the same value in value (plain values by their text). */
    private static boolean matches(Object pattern, Object value) throws JSONException {
        if (!(pattern instanceof JSONObject))
            return String.valueOf(pattern).equals(String.valueOf(value));
        if (!(value instanceof JSONObject))
            return false;
        for (Iterator<String> it = ((JSONObject) pattern).keys(); it.hasNext(); ) {
            String key = it.next();
            if (!matches(((JSONObject) pattern).get(key), ((JSONObject) value).opt(key)))
                return false;
        }
        return true;
    }

    /** [collection, old title, new title]; a renamed macro also renames its schedules' links. */
    private void rename(JSONArray req) throws JSONException {
        String old = req.getString(1);
        String now = req.getString(2);
        JSONObject entry = find(config.getJSONArray(req.getString(0)), "title", old);
        if (entry == null)
            throw new NoSuchElementException("no " + req.getString(0) + " " + old);
        entry.put("title", now);
        if (!req.getString(0).equals("macros"))
            return;
        JSONArray schedules = config.getJSONArray("schedules");
        for (int i = 0; i < schedules.length(); i++) {
            JSONObject s = schedules.getJSONObject(i);
            for (String prefix : new String[]{"!@_mix_", "!@_date_"}) {
                if (s.optString("title").equals(prefix + old))
                    s.put("title", prefix + now);
            }
            Object macro = s.opt("macro");
            if (old.equals(macro))
                s.put("macro", now);
            else if (macro instanceof JSONObject && old.equals(((JSONObject) macro).optString("title")))
                ((JSONObject) macro).put("title", now);
        }
    }

    // ------------------------------------------------------------------ goform/ (the router)

    private String goform(String name, Map<String, String> p) throws JSONException {
        JSONObject wifi = state.getJSONObject("wifi");
        JSONObject reply = new JSONObject().put("state", 0);
        if (name.equals("AppGetAllWifi"))
            return reply.put("wifiInfo", new JSONArray().put(wifi)).toString();
        if (name.equals("AppSetAllWifi")) {
            for (Map.Entry<String, String> e : p.entrySet()) {
                if (wifi.has(e.getKey()))
                    wifi.put(e.getKey(), e.getValue());
            }
            return reply.toString();
        }
        if (name.equals("AppWifiControl") && "get".equals(p.get("type")))
            return reply.put("getInfo", new JSONObject().put("value", String.valueOf(state.getInt("wifiMode")))).toString();
        if (name.equals("AppWifiControl") && "set".equals(p.get("type"))) {
            state.put("wifiMode", Integer.parseInt(p.get("value")));
            return reply.toString();
        }
        throw new NoSuchElementException("no such form " + name);
    }
}
