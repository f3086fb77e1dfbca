/*
 * Lists the gateways saved in the local database and connects to the one the user picks, then
 * hands over to MainActivity. onCreate loads the lock and system preferences into Global. With
 * auto login on, it rebuilds the saved gateway and connects at once; otherwise a list tap sets
 * Global.current_gateway and calls connectGateway. connectGateway checks the network and takes one
 * of two paths: a direct HTTP path that only fills the Global URLs, or a tunnel path that runs a
 * blocking P2P connect on a worker thread, maps two local ports and fills the same URLs with
 * loopback addresses. A cancellable progress dialog, the userCancelled flag and thread
 * interruption coordinate cancelling, while add, edit and delete go through child activities and a
 * confirm dialog.
 */
package com.zenlavo.xhome.activity.gateway;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.PopupMenu;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tutk.IOTC.P2PTunnelAPIs;
import com.tutk.IOTC.sP2PTunnelSessionInfo;
import com.zenlavo.xhome.R;
import com.zenlavo.xhome.activity.MainActivity;
import com.zenlavo.xhome.models.GatewayModel;
import com.zenlavo.xhome.services.HttpServiceManager;
import com.zenlavo.xhome.utils.Constants;
import com.zenlavo.xhome.utils.DBHandler;
import com.zenlavo.xhome.utils.Global;
import com.zenlavo.xhome.utils.TutkUtils;
import com.zenlavo.xhome.utils.Utils;
import com.zenlavo.xhome.widgets.ExpandableHeightListView;
import com.zenlavo.xhome.widgets.SimpleDialog;

import java.nio.charset.Charset;
import java.util.ArrayList;

/**
 * Serves as the click listener for the add button, the tunnel agent's status callback and the
 * cancel listener of the connecting dialog, so a cancelled connect lands in onCancel.
 */
public class GatewayHomeActivity extends AppCompatActivity implements View.OnClickListener, P2PTunnelAPIs.IP2PTunnelCallback, DialogInterface.OnCancelListener {

    TextView title_gateway, comment_gateway;

    Button btn_addgateway;
    ExpandableHeightListView gateway_list;
    /**
     * Backing list for the adapter; initGateways points this field at a new list from the database
     * and builds a new adapter over it each time.
     */
    ArrayList<GatewayModel> gateways = new ArrayList<>();
    GatewayAdapter mAdapter;
    /**
     * Row picked for deletion from the popup menu, or -1 when none; the confirm dialog's OK
     * handler reads it and resets it to -1.
     */
    int deleted_position = -1;

    /**
     * Request codes for startActivityForResult; onActivityResult reloads the list for either code
     * and shows an extra toast only for edits.
     */
    final static int GATEWAY_ADD = 101;
    final static int GATEWAY_EDIT = 103;

    /**
     * A new confirm dialog is built for each delete, while the single delete_listener instance is
     * reused for all of them.
     */
    SimpleDialog delete_dialog;
    DeleteGatewayListener delete_listener;

    HttpServiceManager serviceManager;

    /**
     * Non-null while a connecting or cancelling dialog is up; the list click handler uses this to
     * ignore taps during a connect.
     */
    ProgressDialog progressDialog;

    /**
     * Worker that runs the blocking tunnel connect; kept so onCancel can interrupt it.
     */
    private Thread connectThread;
    private final String TAG = "GatewayHomeActivity";
    /**
     * Set by onCancel and read on the UI thread after a successful connect, so that a cancelled
     * attempt does not open MainActivity.
     */
    private boolean userCancelled = false;
    /**
     * Created while the activity is built on the main thread, so the delayed runnable posted in
     * onCancel runs on the UI thread.
     */
    private Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gateway_home);

        serviceManager = HttpServiceManager.getInstance();
        // Replaced on every create; initGateways and removeGateway read this handler later.
        Global.dbHandler = new DBHandler(this);

        /*
        Only initialize agent if it is null. Otherwise re-using
        it from previous activity.
         */
        if (Global.agent == null) {
            Global.agent = new P2PTunnelAPIs(this);
        }

        // get lock setting
        SharedPreferences setting = getSharedPreferences("lock_setting", 0);
        // Mode 0 is MODE_PRIVATE; a missing key means unlocked.
        Global.settingLocked = setting.getBoolean("lock_state", false);

        // get system setting data
        setting = getSharedPreferences("system_setting", 0);

        Global.directChecked = setting.getBoolean("auto_login", false);

        // With auto login on, the last gateway is rebuilt from saved strings (missing keys become
        // empty) in the order name, uid, user id, password, and connected before the views are
        // bound; connectGateway uses only the progress dialog, toasts and Global state, not the
        // list views.
        if(Global.directChecked) {
            Global.current_gateway = new GatewayModel(setting.getString("gateway_name", ""),
                    setting.getString("gateway_uid", ""),
                    setting.getString("user_id", ""),
                    setting.getString("user_password", ""));
            connectGateway();
        }

        bindViews();
        initListeners();
        initGateways();
    }

    private void bindViews() {
        title_gateway = findViewById(R.id.title_gateway);
        comment_gateway = findViewById(R.id.comment_gateway);
        btn_addgateway = findViewById(R.id.btn_addgateway);
        gateway_list = findViewById(R.id.gateway_list);
        try {
            // Any exception from setExpanded is printed and binding continues.
            gateway_list.setExpanded(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initGateways() {
        // Clears the old list, which the current adapter still references, before the field is
        // pointed at the new list from the database.
        if(gateways.size() > 0) {
            gateways.clear();
        }

        gateways = Global.dbHandler.getAll_gateway();

        // With no saved gateways, only the heading texts change and no adapter is set here.
        if(gateways.size() <= 0) {
            title_gateway.setText(getResources().getString(R.string.gateway_connection));
            comment_gateway.setText(getResources().getString(R.string.gateay_comment_1));
        } else {
            title_gateway.setText(getResources().getString(R.string.gateways));
            comment_gateway.setText(getResources().getString(R.string.gateay_comment_2));

            mAdapter = new GatewayAdapter(this, gateways);
            gateway_list.setAdapter(mAdapter);
            mAdapter.notifyDataSetChanged();

        }
    }

    private void initListeners() {
        btn_addgateway.setOnClickListener(this);
        delete_listener = new DeleteGatewayListener();

        gateway_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Handle click events to the listview only if not connecting already
                if (progressDialog == null) {
                    // The tapped model becomes Global.current_gateway, which connectGateway and
                    // both connect paths read.
                    Global.current_gateway = gateways.get(position);
                    connectGateway();
                } else {
                    LOG("Already connecting, ignoring click");
                }
            }
        });
    }

    private void connectGateway() {
        // Show the connecting progress message while connecting to the gateway
        progressDialog = ProgressDialog.show(this, "", "Connecting to Gateway...");
        // Cancellable, so a back press routes to onCancel through the listener set next.
        progressDialog.setCancelable(true);
        progressDialog.setOnCancelListener(this);

        ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        // A connecting network counts as available; with none, the dialog is dismissed at once and
        // no connect is tried.
        boolean isConnected = networkInfo != null && networkInfo.isConnectedOrConnecting();

        if(isConnected){
            // Utils.isUsingTunnel decides from the stored uid whether to go through the P2P tunnel
            // or to use the uid directly as an HTTP host.
            if(Utils.isUsingTunnel(Global.current_gateway.gateway_uid)){
                connectTUTK(Global.current_gateway);
            } else {
                connectIp(Global.current_gateway);
            }
        } else {
            toast("No Internet connection");
            dismissProgress();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_addgateway:
                Intent addgateway_intent = new Intent(GatewayHomeActivity.this, AddGatewayActivity.class);
                // The result comes back in onActivityResult under GATEWAY_ADD.
                startActivityForResult(addgateway_intent, GATEWAY_ADD);
                overridePendingTransition(R.anim.slide_in1, R.anim.slide_out1);
                break;
        }
    }

    ////////////////////////////////////// Delete Gateway ///////////////////////////////////////
    private void showDeleteDialog() {
        // Expects deleted_position to hold a valid row index, set by the popup menu just before
        // this call.
        gateway_list.setItemChecked(deleted_position, true);    // highlight the selected item
        delete_dialog = new SimpleDialog(this, Constants.DELETE_GATEWAY, gateways.get(deleted_position).gateway_name);
        delete_dialog.showDialog();
        delete_dialog.setListener(delete_listener);
    }

    /**
     * Deletes by uid in the database, then removes the row from the list the adapter shares, so
     * notifyDataSetChanged redraws without a reload.
     */
    private void removeGateway(final int position) {
        String gateway_uid = gateways.get(position).gateway_uid;
        Global.dbHandler.delete_gateway(gateway_uid);
        gateways.remove(position);
        mAdapter.notifyDataSetChanged();
        Toast.makeText(GatewayHomeActivity.this, "Successfully Deleted.", Toast.LENGTH_LONG).show();
    }

    private void dismissProgress() {
        // Clears the field only when a showing dialog was dismissed, and clearing it is what lets
        // list taps start a connect again.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled child activities leave the list untouched.
        if(resultCode != RESULT_OK) {
            return;
        }
        if(requestCode == GATEWAY_ADD || requestCode == GATEWAY_EDIT) {
            initGateways();
            if(requestCode == GATEWAY_EDIT) {
                Toast.makeText(GatewayHomeActivity.this, "Successfully Updated.", Toast.LENGTH_LONG).show();
            }
        }
    }
    ////////////////////////////////////////////////////////////////////////////////////////////

    ///////////////////////////////// Deleting Callback Class //////////////////////////////////
    class DeleteGatewayListener implements SimpleDialog.Simplelistener{
        @Override
        public void onOkButtonPressed(int caseId) {
            // Guards against an OK press with no row picked; the position is reset either way.
            if(deleted_position >= 0) {
                removeGateway(deleted_position);
            }
            deleted_position = -1;
        }
    }
    ////////////////////////////////////////////////////////////////////////////////////////////

    ////////////////////////////////// List Adapter class /////////////////////////////////////
    private class GatewayAdapter extends BaseAdapter {
        Context context;
        /**
         * When built by initGateways this is the same list object as the activity's gateways
         * field, so removals there show up after notifyDataSetChanged.
         */
        ArrayList<GatewayModel> list;

        public GatewayAdapter(Context context, ArrayList<GatewayModel> list) {
            this.context = context;
            this.list = list;
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are positions, so they shift when rows are removed.
            return position;
        }

        @Override
        public View getView(final int position, View v, ViewGroup parent) {
            ViewHolder holder;
            // Row recycling: a new row is inflated and its child views are cached in a ViewHolder
            // tag, while recycled rows reuse that tag.
            if(v == null) {
                LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = layoutInflater.inflate(R.layout.item_gateway, null);

                holder = new ViewHolder();
                holder.gateway_name = v.findViewById(R.id.gateway_name);
                holder.gateway_uid = v.findViewById(R.id.gateway_uid);
                holder.popup_menu = v.findViewById(R.id.popup_menu);

                v.setTag(holder);
            } else {
                holder = (ViewHolder) v.getTag();
            }

            // setTouchscreenBlocksFocus exists only from Lollipop (API 21).
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                holder.popup_menu.setTouchscreenBlocksFocus(true);
            }

            // A new listener is set on every bind so it captures this row's position; both popup
            // actions act on that position in gateways.
            holder.popup_menu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View anchor) {
                    PopupMenu popup = new PopupMenu(context, anchor);

                    popup.getMenuInflater().inflate(R.menu.popup_menu, popup.getMenu());
                    popup.show();

                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {

                            // Any item other than edit is treated as delete.
                            if(item.getItemId() == R.id.edit) {
                                // Selected for editing
                                Intent intent = new Intent(GatewayHomeActivity.this, EditGatewayActivity.class);
                                // The model travels as an intent extra, so GatewayModel has to be
                                // Serializable or Parcelable for this call to compile.
                                intent.putExtra("GATEWAY", gateways.get(position));
                                startActivityForResult(intent, GATEWAY_EDIT);
                                overridePendingTransition(R.anim.slide_in1, R.anim.slide_out1);
                            } else {
                                // Selected for deleting
                                deleted_position = position;
                                showDeleteDialog();
                            }
                            return true;
                        }
                    });
                }
            });

            holder.gateway_name.setText(list.get(position).gateway_name);
            holder.gateway_uid.setText(list.get(position).gateway_uid);

            return v;
        }

        private class ViewHolder {
            public TextView gateway_name, gateway_uid;
            public RelativeLayout popup_menu;
        }
    }
    ////////////////////////////////////////////////////////////////////////////////////////////

    ////////////////////////////// Connect to Gateway functions ////////////////////////////////
    private void connectIp(GatewayModel model) {
        // The direct path needs no background work: it dismisses the dialog, builds URLs with the
        // uid as host and opens MainActivity.
        dismissProgress();
        String host = "http://" + model.gateway_uid;
        Global.GATEWAY_SDKURL = host + "/sdk.cgi";
        Global.GATEWAY_NETWORKURL = host + "/network.cgi";
        Global.ROUTER_URL = "http://" + model.gateway_uid.split(":")[0] + ":8080/goform/";

        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in1, R.anim.slide_out1);
        finish();
    }


    private void connectTUTK(GatewayModel model){
        final String UID = model.gateway_uid;
        final String USERNAME = model.user_id;
        final String PASSWORD = model.user_password;

        Log.d(TAG, "connectTUTK entered, SID: " +Global.SID);
        // Disconnect and re-initialize the agent every time a gateway is used.
        if (Global.SID != -1) {
            TutkUtils.stopPortMappings();
            Global.agent.P2PTunnelAgent_Disconnect(Global.SID);
        }
        Global.agent.P2PTunnelAgentDeInitialize();
        Global.agent.P2PTunnelAgentInitialize(Constants.MAX_CONNECTION_ALLOWED);

        // The length check runs after the agent reset, so even a rejected uid leaves the old
        // session closed.
        if(UID.length() != 20){
            LOG("Wrong UID input");
            toast("Gateway ID length must be 20 characters");
            dismissProgress();
            return;
        }

        // Reset before each attempt so a cancel flag left from an earlier attempt does not stop
        // this one.
        userCancelled = false;

        // Delegating the connecting operation to another thread
        connectThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Initiate connection and record result code
                int[] authErr = new int[1];
                // Blocking call; authErr is a one-slot out parameter the agent fills on an
                // authentication failure, and a non-negative result is the new session id.
                int result = Global.agent.P2PTunnelAgent_Connect(UID, getAuthData(USERNAME, PASSWORD), getAuthDataLength(), authErr);

                if (result >= 0) {
                    // If thread has been interrupted, just clean up the session.
                    if (Thread.interrupted()) {
                        LOG("Connect thread interrupted, cleaning up session with SID: " + result);
                        Global.agent.P2PTunnelAgent_Disconnect(result);
                    } else {
                        // Connection success, initiate tunnel for port mapping
                        Global.SID = result;
                        LOG("P2PTunnelAgent_Connect() success, SID: " + Global.SID);
                        toast("Connected to gateway");

                        // Picks a local port from 2048 to 3047, and the router takes the next one;
                        // for example, Math.random() returning 0.5 gives 2548 for remote port 80
                        // and 2549 for remote port 8080.
                        int localhostIndex = (int)(2048 + Math.random() * 1000);
                        int rPortHttp = 80;
                        int rPortRouter = 8080;

                        // The 512000 buffer size is set on the session before any port is mapped.
                        Global.agent.P2PTunnel_SetBufSize(result, 512000);
                        TutkUtils.mapPort(result, localhostIndex, rPortHttp);
                        TutkUtils.mapPort(result, localhostIndex+1, rPortRouter);

                        String localhostAddr = "http://127.0.0.1:";
                        String localhostAddrRouter = "http://127.0.0.1:";

                        localhostAddr += localhostIndex;
                        localhostAddrRouter += (localhostIndex + 1);

                        Global.GATEWAY_SDKURL = localhostAddr + "/sdk.cgi";
                        Global.GATEWAY_NETWORKURL = localhostAddr + "/network.cgi";
                        Global.ROUTER_URL = localhostAddrRouter + "/goform/";

                        Log.e("jordan", " Global.ROUTER_URL: " + Global.ROUTER_URL);

                        // Switch to main UI thread and present new activity
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // If user cancelled task just flag and return without starting activity
                                if (userCancelled) {
                                    // Cleared so the next attempt starts without a pending cancel.
                                    userCancelled = false;
                                    return;
                                }

                                Intent intent = new Intent(GatewayHomeActivity.this, MainActivity.class);
                                startActivity(intent);
                                overridePendingTransition(R.anim.slide_in1, R.anim.slide_out1);
                                finish();

                                // TutkUtils is marked connected only after MainActivity has been
                                // started.
                                TutkUtils utils = TutkUtils.getInstance(getApplication());
                                utils.setConnected(true);
                            }
                        });
                    }

                } else if (result == P2PTunnelAPIs.TUNNEL_ER_AUTH_FAILED) {
                    // Errors related to Authentication key
                    if (authErr[0] == Constants.ER_AUTH_DATA_NOT_SET) {
                        LOG("P2PTunnelAgent_Connect() error, the auth Data is not set.");
                        toast("Authentication error");
                    } else if (authErr[0] == Constants.ER_AUTH_DATA_IS_WRONG) {
                        LOG("P2PTunnelAgent_Connect() error, the auth data is wrong.");
                        toast("Authentication error");
                    }
                } else {
                    // Error with connection to gateway
                    reportConnectionError(result);
                }

                // Dismiss the progress dialog box
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissProgress();
                    }
                });
            }

            // Maps three known codes to user messages; any other code is shown with its number.
            private void reportConnectionError(int errorCode) {
                switch (errorCode) {
                    case Constants.IOTC_ER_NETWORK_UNREACHABLE:
                        LOG("P2PTunnelAgent_Connect() error, IOTC_ER_NETWORK_UNREACHABLE.");
                        toast("Can't connect to the gateway");
                        break;
                    case P2PTunnelAPIs.TUNNEL_ER_NOT_INITIALIZED:
                        LOG("P2PTunnelAgent_Connect() error, ER_TUNNEL_NOT_INITIALIZED");
                        toast("Connection failure");
                        break;
                    case Constants.RDT_ER_CHANNEL_OCCUPIED:
                        LOG("P2PTunnelAgent_Connect() error, ER_CHANNEL_OCCUPIED");
                        toast("Connection failure");
                        break;
                    default:
                        LOG("P2PTunnelAgent_Connect() error, result = " + errorCode);
                        toast("Unknown connection failure: " + errorCode);
                }
            }
        });

        connectThread.start();
    }

    private byte[] getAuthData(String userID, String userPWD) {
        // ASCII bytes of the user ID go from offset 0 and the password bytes from offset 64 into a
        // zeroed 128-byte array; for example, a 5-character ID fills bytes 0 to 4, and bytes 5 to
        // 63 stay zero.
        byte[] authkey = new byte[128];
        // Charset.forName encodes on every API level; StandardCharsets needs API 19.
        byte[] id = userID.getBytes(Charset.forName("US-ASCII"));
        byte[] pwd = userPWD.getBytes(Charset.forName("US-ASCII"));

        System.arraycopy(id, 0, authkey, 0, id.length);
        System.arraycopy(pwd, 0, authkey, 64, pwd.length);
        return authkey;
    }

    private int getAuthDataLength() {
        // Must match the 128-byte buffer built in getAuthData.
        return 128;
    }

    /*
    INTERFACE IP2PTunnelCallback
     */
    @Override
    public void onTunnelStatusChanged(int eventCode, int sessionIndex) {
        LOG(String.format("onTunnelStatusChanged: nErrCode[%d]", eventCode));

        // Only disconnect events act: the stored session id goes back to -1, so the next
        // connectTUTK skips its disconnect step, and the port mappings are stopped.
        if(eventCode == P2PTunnelAPIs.TUNNEL_ER_DISCONNECTED) {
            LOG(String.format("Callback: P2PTunnel session[%d] disconnected.", sessionIndex));
            toast("Disconnected from gateway");
            Global.SID = -1;
            TutkUtils.stopPortMappings();
        }
    }

    @Override
    public int onTunnelSessionInfoChanged(sP2PTunnelSessionInfo sessionInfo) {
        LOG(String.format("Callback: P2PTunnel session[%d] created, remote[%s:%d].",
                sessionInfo.getSID(), sessionInfo.getRemoteIP(), sessionInfo.getRemotePort()));
        // The callback only logs the new session and returns 0 to the agent.
        return 0;
    }
    /////////////////////////////////////////////////////////////////////////

    ///////////////////////////////// Cancelling connect ////////////////////////////////
    @Override
    public void onCancel(DialogInterface dialog) {
        if (connectThread != null) {
            // The worker checks for interruption only after P2PTunnelAgent_Connect returns.
            connectThread.interrupt();
        }

        // Show ALERT message since cancel connect operation is asynchronous
        progressDialog = ProgressDialog.show(this, "", "Cancelling connect...");
        progressDialog.setCancelable(true);

        userCancelled = true;

        // Dismiss this progress dialog after 3s, unless the connect thread already did.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                progressDialog = null;
            }
        }, 3000);
    }
    ///////////////////////////////////////////////////////////////////////////////////

    ///////////////////////////////////// Debugging functions //////////////////////////////////////
    /**
     * Log given string to debugger. Remember to use LOG() instead of Log.d()
     * when logging data that was received/sent from a non-UI thread.
     */
    private void LOG(final String text) {
        // Printing log data has to be done in main UI thread
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Callable from the worker thread; the text is captured as a final parameter for
                // the posted runnable.
                Log.d(TAG, text);
            }
        });
    }

    /**
     * Make toast pop-up notification that notifies user using a string.
     */
    private void toast(final String text) {
        // Printing to UI has to be done in main UI thread
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Posting lets the worker thread call toast, and each message is shown briefly
                // with LENGTH_SHORT.
                Toast.makeText(GatewayHomeActivity.this, text, Toast.LENGTH_SHORT).show();
            }
        });
    }
    ///////////////////////////////////////////////////////////////////////////////////////////////
}
