/*
 * Manages the peer-to-peer tunnel to the current gateway for a single shared instance.
 * refreshConnection starts a thread that waits, then performConnection closes any old session,
 * re-initialises the agent and connects with auth data built from the gateway's credentials. On
 * success it maps two local ports and publishes the resulting URLs into Global. Every outcome
 * updates the connected flag and sends a local broadcast whose boolean "status" extra tells
 * listeners whether the gateway is reachable.
 */
package com.zenlavo.xhome.utils;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.tutk.IOTC.P2PTunnelAPIs;
import com.zenlavo.xhome.models.GatewayModel;

import java.nio.charset.Charset;

public class TutkUtils {

    /**
     * Lazily created and never reset. The context given on the first getInstance call is the one
     * used for the rest of the process.
     */
    private static TutkUtils instance;
    private boolean connected;

    private final Context context;

    /**
     * Later calls ignore their context argument and return the first instance. The null check has
     * no locking.
     */
    public static TutkUtils getInstance(Context context) {
        if (instance == null) {
            instance = new TutkUtils(context);
        }
        return instance;
    }

    private TutkUtils(Context context) {
        this.context = context;
    }

    /**
     * Swaps the callback object on the shared agent. It does nothing while no agent exists.
     */
    public void updateCB(P2PTunnelAPIs.IP2PTunnelCallback mSelf) {
        if (Global.agent != null) Global.agent.mSelf = mSelf;
    }

    /**
     * Connects only when Android reports an active, connected network. Otherwise it returns
     * without changing the connected flag or broadcasting.
     */
    public void connectTutk() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        boolean isConnected = info != null && info.isConnected();
        if (isConnected) {
            refreshConnection();
        }
    }

    /**
     * Only clears the flag and broadcasts status false. The tunnel session and port mappings stay
     * open until the next performConnection tears them down.
     */
    public void stopTutk() {
        try {
            connected = false;
            Intent intent = new Intent("zenlavo.app.gateway.status.ACTION");
            intent.putExtra("status", false);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on the thread started by refreshConnection. The steps are ordered: stop the mappings
     * and disconnect the old SID, de-initialise and re-initialise the agent, then connect, so each
     * attempt starts from a fresh agent state.
     */
    private void performConnection(GatewayModel gatewayModel) {
        connected = false;
        String UID = gatewayModel.gateway_uid;
        String user_id = gatewayModel.user_id;
        String user_password = gatewayModel.user_password;
        LOG("performConnection entered, SID: " + Global.SID);

        // tear down the previous session before reconnecting
        if (Global.SID != -1) {
            stopPortMappings();
            Global.agent.P2PTunnelAgent_Disconnect(Global.SID);
        }

        // De-initialise comes before initialise so a repeat call never initialises on top of a
        // live agent.
        Global.agent.P2PTunnelAgentDeInitialize();

        Global.agent.P2PTunnelAgentInitialize(Constants.MAX_CONNECTION_ALLOWED);

        // The connect call fills this one-slot array with the detailed authentication error code.
        int[] authErr = new int[1];
        byte[] authData = getAuthData(user_id, user_password);
        // A non-negative result is the new session id. A negative result is an error code, and the
        // branches below handle it.
        int sid = Global.agent.P2PTunnelAgent_Connect(UID, authData, getAuthDataLength(), authErr);
        LOG("P2P Connect Return: " + sid);
        int port = 0;

        if (sid >= 0) {
            // Thread.interrupted also clears the interrupt flag. An interrupted attempt closes the
            // new session and leaves Global.SID and the connected flag untouched.
            if (Thread.interrupted()) {
                LOG("Connect thread interrupted, cleaning up session with SID: " + sid);
                Global.agent.P2PTunnelAgent_Disconnect(sid);
            } else {
                Global.SID = sid;
                LOG("P2PTunnelAgent_Connect() success, SID: " + Global.SID);
                toast("Connected to gateway");

                // map a random local port to the gateway's HTTP port, and the next one to its
                // router port
                port = (int) (Math.random() * 1000) + 2048;
                // The tunnel buffer is set on the session before any port mapping is made.
                int TUTK_BUFFER_SIZE = 512000;
                Global.agent.P2PTunnel_SetBufSize(sid, TUTK_BUFFER_SIZE);
                // Forwards the local port to gateway port 80 and port + 1 to 8080. The port is in
                // the range 2048 to 3047; for example, Math.random() returning 0.25 gives 2298.
                mapPort(sid, port, 80);
                mapPort(sid, port + 1, 8080);

                // The mapped ports listen on the loopback address, so HTTP clients reach the
                // gateway through these local URLs.
                String LocalIP = "127.0.0.1";
                Global.GATEWAY_SDKURL = "http://" + LocalIP + ":" + port + "/sdk.cgi";
                Global.GATEWAY_NETWORKURL = "http://" + LocalIP + ":" + port + "/network.cgi";
                Global.ROUTER_URL = "http://" + LocalIP + ":" + (port + 1) + "/goform/";

                // Set only after the URLs are published, so code that sees connected == true also
                // sees the new URLs.
                connected = true;

                Intent intent = new Intent("zenlavo.app.gateway.status.ACTION");
                intent.putExtra("status", true);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }
        } else if (sid == P2PTunnelAPIs.TUNNEL_ER_AUTH_FAILED) {
            // authentication failure; details are in authErr[0]
            connected = false;
            Intent intent = new Intent("zenlavo.app.gateway.status.ACTION");
            intent.putExtra("status", false);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

            // Only the two known auth codes log a reason. Any other authErr value falls through
            // silently after the broadcast.
            if (authErr[0] == Constants.ER_AUTH_DATA_NOT_SET) {
                LOG("P2PTunnelAgent_Connect() error, the auth Data is not set.");
                toast("Authentication error");
            } else if (authErr[0] == Constants.ER_AUTH_DATA_IS_WRONG) {
                LOG("P2PTunnelAgent_Connect() error, the auth data is wrong.");
                toast("Authentication error");
            }
        } else {
            connected = false;
            Intent intent = new Intent("zenlavo.app.gateway.status.ACTION");
            intent.putExtra("status", false);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            // Every other negative result is logged by reportConnectionError after the failure
            // broadcast.
            reportConnectionError(sid);
        }
    }

    /**
     * Maps the local port to the remote port on the session and marks the mapping index in
     * Global.MappingIndexList.
     */
    public static void mapPort(int sid, int localPort, int remotePort) {
        int index = Global.agent.P2PTunnelAgent_PortMapping(sid, localPort, remotePort);
        // A negative index means the mapping failed, so no slot is marked.
        if (index >= 0)
            Global.MappingIndexList[index] = 1;
    }

    /**
     * Stops every mapping marked in Global.MappingIndexList and clears its mark.
     */
    public static void stopPortMappings() {
        // 16 matches the length of Global.MappingIndexList.
        for (int i = 0; i < 16; ++i) {
            if (Global.MappingIndexList[i] == 1) {
                Global.agent.P2PTunnelAgent_StopPortMapping(i);
                Global.MappingIndexList[i] = 0;
            }
        }
    }

    /**
     * Turns a connect error code into a log line and message. Unknown codes are reported with
     * their number, for example "Unknown connection failure: -3".
     */
    private void reportConnectionError(int err) {
        if (err == Constants.IOTC_ER_NETWORK_UNREACHABLE) {
            LOG("P2PTunnelAgent_Connect() error, IOTC_ER_NETWORK_UNREACHABLE.");
            toast("Can't connect to the gateway");
        } else if (err == P2PTunnelAPIs.TUNNEL_ER_NOT_INITIALIZED) {
            LOG("P2PTunnelAgent_Connect() error, ER_TUNNEL_NOT_INITIALIZED");
            toast("Connection failure");
        } else if (err == Constants.RDT_ER_CHANNEL_OCCUPIED) {
            LOG("P2PTunnelAgent_Connect() error, ER_CHANNEL_OCCUPIED");
            toast("Connection failure");
        } else {
            LOG("P2PTunnelAgent_Connect() error, result = " + err);
            toast("Unknown connection failure: " + err);
        }
    }

    private void LOG(String str) {
        String TAG = "DeviceEventsService";
        Log.d(TAG, str);
    }

    /**
     * Despite the name, this only writes a debug log line under the same tag as LOG. Nothing is
     * shown on screen.
     */
    private void toast(final String toaststr) {
        String TAG = "DeviceEventsService";
        Log.d(TAG, toaststr);
    }

    // username in bytes 0..63, password from byte 64
    private byte[] getAuthData(String username, String password) {
        // Both halves must fit: a username over 64 bytes runs into the password area, and a
        // password over 64 bytes makes arraycopy throw. US-ASCII encoding turns each non-ASCII
        // character into one '?' byte, and unused bytes stay zero.
        int TUTK_AUTH_DATA_MAXLEN = 128;
        byte[] authData = new byte[TUTK_AUTH_DATA_MAXLEN];
        // Charset.forName encodes on every API level; StandardCharsets needs API 19.
        byte[] usernameBytes = username.getBytes(Charset.forName("US-ASCII"));
        byte[] passwordBytes = password.getBytes(Charset.forName("US-ASCII"));

        System.arraycopy(usernameBytes, 0, authData, 0, usernameBytes.length);
        System.arraycopy(passwordBytes, 0, authData, 64, passwordBytes.length);
        return authData;
    }

    /**
     * Always returns the full 128-byte buffer size, however short the credentials are.
     */
    private int getAuthDataLength() {
        int TUTK_AUTH_DATA_MAXLEN = 128;
        return TUTK_AUTH_DATA_MAXLEN;
    }

    public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    /**
     * The 3-second sleep runs on the new thread, not the caller's. Any exception, including an
     * interrupt during the sleep or a null gateway or agent, is caught and printed, so a failed
     * attempt ends without a failure broadcast.
     */
    public void refreshConnection() {
        new Thread() {
            @Override
            public void run() {
                try {
                    Thread.sleep(3000);
                    performConnection(Global.current_gateway);
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        }.start();
    }
}
