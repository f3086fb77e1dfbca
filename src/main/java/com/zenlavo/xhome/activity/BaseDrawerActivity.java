/*
 * Base screen for the app's drawer-based activities: it builds the toolbar, the navigation drawer
 * and a header showing the current gateway's name and user, and routes drawer choices and the back
 * button to other screens, usually finishing the current one. While resumed it listens for gateway
 * status broadcasts, tunnel callbacks and connectivity changes, turns the status indicator green
 * or red, and offers reconnect or logout when the gateway drops; onPause removes these listeners.
 * Logout clears the stored auto-login flag and returns to the gateway home screen. Subclasses
 * reach their content frame through contentLayout and mark their drawer entry with
 * drawerSetCheckedItem.
 */
package com.zenlavo.xhome.activity;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.design.widget.NavigationView;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.tutk.IOTC.P2PTunnelAPIs;
import com.tutk.IOTC.sP2PTunnelSessionInfo;
import com.zenlavo.xhome.R;
import com.zenlavo.xhome.activity.camera.CameraViewActivity;
import com.zenlavo.xhome.activity.gateway.GatewayHomeActivity;
import com.zenlavo.xhome.activity.mainview.CameraListActivity;
import com.zenlavo.xhome.activity.mainview.DeviceManageActivitiy;
import com.zenlavo.xhome.activity.mainview.DeviceViewActivity;
import com.zenlavo.xhome.activity.mainview.RoomManageActivity;
import com.zenlavo.xhome.activity.mainview.RoomViewActivity;
import com.zenlavo.xhome.activity.mainview.SelectSceneActivity;
import com.zenlavo.xhome.activity.mainview.SettingActivity;
import com.zenlavo.xhome.activity.wizard.WizardHomeActivity;
import com.zenlavo.xhome.activity.wizard.WizardStep1Activity;
import com.zenlavo.xhome.activity.wizard.WizardStep2Activity;
import com.zenlavo.xhome.activity.wizard.WizardStep3Activity;
import com.zenlavo.xhome.utils.Constants;
import com.zenlavo.xhome.utils.Global;
import com.zenlavo.xhome.utils.TutkUtils;
import com.zenlavo.xhome.utils.Utils;

/**
 * Implements the P2P tunnel callback so TutkUtils can report tunnel disconnects and new sessions
 * to the resumed screen, which registers itself in monitorStatus.
 */
public class BaseDrawerActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener, P2PTunnelAPIs.IP2PTunnelCallback {

    private DrawerLayout drawer;
    private NavigationView navigationView;
    private TextView navGateway, navUser;
    /**
     * Protected so subclasses can reach the frame that holds their own content.
     */
    protected FrameLayout contentLayout;
    private ImageView gatewayStatus;
    private CountDownTimer exitTimer;
    private ProgressDialog progressDialog;

    /**
     * Created with the activity, and used only to time out the reconnect progress dialog.
     */
    private Handler handler = new Handler();

    /**
     * Set by a first back press on the root screens and cleared by a 2-second timer; a second
     * press while it is set logs out.
     */
    private Boolean exitFlag = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base_drawer);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        contentLayout = findViewById(R.id.content_layout);

        navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        View navView = navigationView.getHeaderView(0);
        navGateway = navView.findViewById(R.id.nav_txt_gateway);
        navUser = navView.findViewById(R.id.nav_txt_user);
        // Global.current_gateway must be set before this screen is created, or these reads throw.
        navGateway.setText(Global.current_gateway.gateway_name);
        navUser.setText(Global.current_gateway.user_id);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Listeners are registered on every resume and removed on every pause, so only the visible
        // screen receives status callbacks.
        monitorStatus();
    }

    /**
     * Registers the status receiver, the TUTK callback and the connectivity receiver in onResume.
     * disableGatewayMonitor undoes all three in onPause.
     */
    private void monitorStatus() {
        gatewayStatus = findViewById(R.id.gateway_status);
        LocalBroadcastManager.getInstance(getApplication()).registerReceiver(
                receiver, new IntentFilter("zenlavo.app.gateway.status.ACTION"));
        TutkUtils.getInstance(getApplication()).updateCB(this);
        registerReceiver(connReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    private void disableGatewayMonitor() {
        // An exception from any step skips the steps after it.
        try {
            LocalBroadcastManager.getInstance(getApplication()).unregisterReceiver(receiver);
            TutkUtils.getInstance(getApplication()).updateCB(null);
            unregisterReceiver(connReceiver);
        } catch (Exception e) {
            return;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        disableGatewayMonitor();
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // Back press order: close an open drawer first; on the room view or wizard home, ask for a
        // second press within 2 seconds to log out; on the camera view when not in room mode, go
        // to the camera list; on wizard steps 1 to 3, do nothing; anywhere else, return to the
        // room view.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else if (
                this instanceof RoomViewActivity
                        || this instanceof WizardHomeActivity) {

            if (!exitFlag) {
                exitFlag = true;
                Toast.makeText(this, "Click again to logout this gateway", Toast.LENGTH_SHORT).show();
                // A 2,000 ms timer with 1,000 ms ticks; only onFinish acts, resetting the flag so
                // a press 3 seconds later counts as a first press again.
                exitTimer = new CountDownTimer(2000, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                    }

                    @Override
                    public void onFinish() {
                        exitFlag = false;
                    }
                }.start();
            } else {
                logout();
            }
        } else if (this instanceof CameraViewActivity
                && Global.cameraMode != Constants.ROOM_VIEW) {
            Intent intent = new Intent(this, CameraListActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in1, R.anim.slide_out1);
            this.finish();
        } else if (this instanceof WizardStep1Activity
                || this instanceof WizardStep2Activity
                || this instanceof WizardStep3Activity) {
            return;
        } else {
            Intent intent = new Intent(this, RoomViewActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in1, R.anim.slide_out1);
            this.finish();
        }
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        // Choosing the entry that is already checked returns without closing the drawer, except
        // logout, which always runs.
        if (item.isChecked() && id != R.id.nav_logout) {
            return true;
        }

        Intent intent = null;

        // An unknown id leaves intent null, so only the drawer closes.
        switch (id) {
            case R.id.nav_room_view:
                intent = new Intent(this, RoomViewActivity.class);
                break;
            case R.id.nav_device_view:
                intent = new Intent(this, DeviceViewActivity.class);
                break;
            case R.id.nav_scenes:
                intent = new Intent(this, SelectSceneActivity.class);
                break;
            case R.id.nav_camera:
                // Marks that cameras were reached from the drawer rather than from a room;
                // onBackPressed checks this mode on the camera view.
                Global.cameraMode = Constants.CAMERA_VIEW;
                intent = new Intent(this, CameraListActivity.class);
                break;
            case R.id.nav_room_manager:
                intent = new Intent(this, RoomManageActivity.class);
                break;
            case R.id.nav_device_manager:
                intent = new Intent(this, DeviceManageActivitiy.class);
                break;
            case R.id.nav_settings:
                intent = new Intent(this, SettingActivity.class);
                break;
            case R.id.nav_logout:
                logout();
                break;
        }

        // For logout, this closes the drawer on a screen that logout has already finished.
        drawer.closeDrawer(GravityCompat.START);

        if (intent != null) {
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in1, R.anim.slide_out1);
            this.finish();
        }

        return true;
    }

    protected void drawerSetCheckedItem(int id) {
        Menu navMenu = navigationView.getMenu();

        for (int i = 0; i < navMenu.size(); i++) {
            MenuItem item = navMenu.getItem(i);
            if (item.getItemId() == id) {
                item.setChecked(true);
            }
        }
    }

    private void logout() {
        // commit is synchronous, so the flag is stored before the home screen is started.
        SharedPreferences prefs = getSharedPreferences("system_setting", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("auto_login", false);
        editor.commit();
        Intent it = new Intent(this, GatewayHomeActivity.class);
        // CLEAR_TOP closes screens above an existing gateway home instance in the task instead of
        // stacking a new one.
        it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(it);
        overridePendingTransition(R.anim.slide_in1, R.anim.slide_out1);
        this.finish();
    }

    //receive gateway status from service
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            // A missing status extra counts as connected.
            Boolean status = intent.getBooleanExtra("status", true);
            if (status) {
                gatewayStatus.setImageResource(R.drawable.ic_breath_green);//green

                // A good status also ends any reconnect progress dialog that reconnectTutk opened.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            } else {
                gatewayUnavailable();
            }
        }
    };
    //receive network connectivity status
    private BroadcastReceiver connReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only a broadcast reporting no connectivity acts, by stopping TUTK; regaining
            // connectivity does nothing here.
            final boolean isNoConnection = intent.
                    getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
            if (isNoConnection) {
                TutkUtils.getInstance(getApplication()).stopTutk();
                Toast.makeText(getApplication(), "No internet connection. Disconnected from Gateway", Toast.LENGTH_SHORT).show();
            }
        }
    };

    private void gatewayUnavailable() {
        gatewayStatus.setImageResource(R.drawable.ic_breath_red);//red

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Not cancelable, so the user must choose Reconnect or Logout.
        builder.setCancelable(false);
        builder.setTitle("Gateway Disconnected")
                .setMessage("Looks like you are disconnected from Gateway. Please check if you Network connection is working.");
        builder.setPositiveButton("Reconnect", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                reconnectTutk();
            }
        }).setNegativeButton("Logout", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                logout();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void reconnectTutk() {
        final ConnectivityManager manager =
                (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        // With no connected active network, reconnecting just shows the disconnected dialog again.
        if (networkInfo != null && networkInfo.isConnected()) {
            // An IP-mode gateway has no tunnel to reopen: with the network back it is reached again.
            if (Utils.isUsingTunnel(Global.current_gateway.gateway_uid)) {
                TutkUtils.getInstance(this).refreshConnection();
            } else {
                // Local broadcasts are delivered after this method returns, so the receiver sees
                // the progress dialog shown below, reads the missing status extra as connected and
                // dismisses it.
                LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("zenlavo.app.gateway.status.ACTION"));
            }
            progressDialog = ProgressDialog.show(this, "", "Connecting to Gateway");
            progressDialog.setCancelable(false);

            // If no good status arrives within 20 seconds the dialog is dismissed anyway, and the
            // indicator is left unchanged.
            handler.postDelayed(new Runnable() {
                public void run() {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
            }, 20000L);
        } else {
            gatewayUnavailable();
        }
    }

    @Override
    public void onTunnelStatusChanged(final int nErrCode, final int nSID) {
        Log.e("DeviceEventsService", String.format("onTunnelStatusChanged: nErrCode[%d]", nErrCode));
        // Only a disconnect error acts; other codes are just logged.
        if (nErrCode == P2PTunnelAPIs.TUNNEL_ER_DISCONNECTED)
        {
            Log.e("DeviceEventsService", String.format("Callback: P2PTunnel session[%d] disconnected.", nSID));
            disconnectTutk();
        }
    }

    /**
     * Stops TUTK and then asks it to refresh the connection, in that order.
     */
    private void disconnectTutk() {
        TutkUtils.getInstance(getApplicationContext()).stopTutk();
        TutkUtils.getInstance(getApplicationContext()).refreshConnection();
    }

    @Override
    public int onTunnelSessionInfoChanged(final sP2PTunnelSessionInfo tSessionInfo) {
        Log.e("DeviceEventsService", String.format("Callback: P2PTunnel session[%d] created, remote[%s:%d].",
                tSessionInfo.getSID(), tSessionInfo.getRemoteIP(), tSessionInfo.getRemotePort()));
        // Logs the new session and returns 0 with no other action.
        return 0;
    }
}
