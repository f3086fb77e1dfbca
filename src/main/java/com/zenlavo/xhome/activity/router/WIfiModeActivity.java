/*
 * Shows which of four Wi-Fi modes the router is in, as one highlighted row, and lets the user
 * switch it. onCreate binds the views, asks the router for its mode, and wires the row taps. The
 * fetched mode is kept twice: Global.router_wifi_mode holds the mode the router last confirmed,
 * and current_mode holds the row the screen has selected. A tap highlights the new row, and
 * setMode asks for confirmation. On OK the mode is sent through SetRouterWifiMode, and 1.5 seconds
 * later the screen returns to GatewayHomeActivity, whatever the reply.
 */
package com.zenlavo.xhome.activity.router;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.zenlavo.xhome.R;
import com.zenlavo.xhome.activity.gateway.GatewayHomeActivity;
import com.zenlavo.xhome.services.ENUM;
import com.zenlavo.xhome.services.HttpServiceManager;
import com.zenlavo.xhome.services.ServiceListener;
import com.zenlavo.xhome.utils.Constants;
import com.zenlavo.xhome.utils.Global;
import com.zenlavo.xhome.widgets.SimpleDialog;

import org.json.JSONException;
import org.json.JSONObject;

public class WIfiModeActivity extends AppCompatActivity {

    LinearLayout btn_1,btn_2,btn_3,btn_4;
    ImageView img_1,img_2,img_3,img_4;

    /**
     * These mode codes are compared with the integer the router reports and are sent back by
     * SetRouterWifiMode. They are final fields with constant initializers, so updateMode can use
     * them as case labels.
     */
    final int off = 0;
    final int sleep = 1;
    final int standard = 2;
    final int through = 3;

    /**
     * Starts at off until the fetch answers, so a tap on btn_2 before then is ignored as already
     * selected.
     */
    int current_mode = off;

    SimpleDialog dialog;
    HttpServiceManager serviceManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wifi_mode);

        bindViews();
        initContents();
        initListeners();
    }

    private void initContents()
    {
        serviceManager = HttpServiceManager.getInstance();
        // The reply's UI work goes through runOnUiThread, so updateMode touches the views only on
        // the main thread.
        serviceManager.GetRouterWifiMode(new ServiceListener() {
            @Override
            public void OnSuccess(Object result, ENUM.SERVICE_TYPE tag) {
                String json_str = (String)result;
                try {
                    JSONObject object = new JSONObject(json_str);
                    // A nonzero state stops here and leaves no row highlighted. A reply without a
                    // state key is parsed as if it had succeeded.
                    if(object.has("state"))
                    {
                        int status = object.getInt("state");
                        if(status == 0)
                        {

                        }
                        else
                        {
                            return;
                        }
                    }

                    if(object.has("getInfo"))
                    {
                        JSONObject item = object.getJSONObject("getInfo");
                        if(item.has("value"))
                        {
                            // Both copies take the same value, so the screen and the confirmed
                            // mode agree after loading; for example "2" gives standard, which
                            // highlights img_1.
                            Global.router_wifi_mode = Integer.parseInt(item.getString("value"));
                            current_mode = Integer.parseInt(item.getString("value"));
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    updateMode();
                                }
                            });
                        }

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Nothing is shown on failure, so no row is highlighted and current_mode stays off.
            @Override
            public void OnFailed(ENUM.SERVICE_TYPE tag) {

            }
        });
    }

    public void bindViews()
    {
        btn_1 = findViewById(R.id.btn_1);
        btn_2 = findViewById(R.id.btn_2);
        btn_3 = findViewById(R.id.btn_3);
        btn_4 = findViewById(R.id.btn_4);

        img_1 = findViewById(R.id.img_1);
        img_2 = findViewById(R.id.img_2);
        img_3 = findViewById(R.id.img_3);
        img_4 = findViewById(R.id.img_4);

    }

    /**
     * Row order differs from mode order: btn_1 standard, btn_2 off, btn_3 sleep, btn_4 through. A
     * tap on the row already selected is ignored. The highlight and current_mode change at once,
     * before the confirm; a cancelled confirm puts them back.
     */
    public void initListeners()
    {
        btn_1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(current_mode == standard)
                    return;

                setColor(img_1);
                current_mode = standard;
                setMode();
            }
        });

        btn_2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(current_mode == off)
                    return;

                setColor(img_2);
                current_mode = off;
                setMode();
            }
        });

        btn_3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(current_mode == sleep)
                    return;

                setColor(img_3);
                current_mode = sleep;
                setMode();
            }
        });

        btn_4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(current_mode == through)
                    return;

                setColor(img_4);
                current_mode = through;
                setMode();
            }
        });
    }

    /**
     * Paints from Global.router_wifi_mode rather than current_mode, so after a failed or cancelled
     * change the highlight goes back to the router's confirmed mode. A value outside 0 to 3
     * matches no case and leaves the highlight as it was.
     */
    public void updateMode()
    {
        switch (Global.router_wifi_mode)
        {
            case off:
                setColor(img_2);
                break;
            case sleep:
                setColor(img_3);
                break;
            case standard:
                setColor(img_1);
                break;
            case through:
                setColor(img_4);
                break;
        }
    }


    public void setMode()
    {
        // A new dialog is built on every call. Its listeners are attached after showDialog.
        dialog = new SimpleDialog(WIfiModeActivity.this,Constants.SET_ROUTER_WIFI_MODE,"");
        dialog.showDialog();
        // Cancel leaves the screen on the router's mode, so the next tap asks again.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface d) {
                current_mode = Global.router_wifi_mode;
                updateMode();
            }
        });
        dialog.setListener(new SimpleDialog.Simplelistener() {
            @Override
            public void onOkButtonPressed(int flag) {
                // current_mode is read at the moment OK is pressed, so the mode sent is the row
                // tapped last.
                serviceManager.SetRouterWifiMode(setModeListener,current_mode);
                // The timer does not wait for setModeListener, so its toast may come after this
                // activity has finished and handed over to GatewayHomeActivity.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        logout();
                    }
                },1500);

            }
        });
    }

    /**
     * Every image is reset to white before the chosen one is tinted navy, so only one of the four
     * rows is highlighted after each call.
     */
    public void setColor(ImageView img)
    {
        img_1.setColorFilter(getResources().getColor(R.color.white));
        img_2.setColorFilter(getResources().getColor(R.color.white));
        img_3.setColorFilter(getResources().getColor(R.color.white));
        img_4.setColorFilter(getResources().getColor(R.color.white));

        img.setColorFilter(getResources().getColor(R.color.navy));
    }

    /**
     * Only a state of 0 commits current_mode into Global.router_wifi_mode. A nonzero state or a
     * transport failure keeps the old value, so updateMode repaints the previous row. A reply
     * without a state key shows nothing.
     */
    ServiceListener setModeListener = new ServiceListener() {
        @Override
        public void OnSuccess(Object result, ENUM.SERVICE_TYPE tag) {
            String json_str = (String)result;
            try {
                JSONObject object = new JSONObject(json_str);
                if(object.has("state"))
                {
                    int status = object.getInt("state");
                    if(status == 0)
                    {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Global.router_wifi_mode = current_mode;
                                Toast.makeText(WIfiModeActivity.this,"Set Wi-fi mode success",Toast.LENGTH_SHORT).show();
                                updateMode();
                            }
                        });
                    }
                    else
                    {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(WIfiModeActivity.this,"Set Wi-fi mode fail",Toast.LENGTH_SHORT).show();
                                updateMode();
                            }
                        });
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void OnFailed(ENUM.SERVICE_TYPE tag) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(WIfiModeActivity.this,"Set Wi-fi mode fail",Toast.LENGTH_SHORT).show();
                    updateMode();
                }
            });
        }
    };

    /**
     * FLAG_ACTIVITY_CLEAR_TOP removes activities stacked above an existing GatewayHomeActivity in
     * the task, and finish closes this screen as well.
     */
    private void logout()
    {
        Intent i = new Intent(WIfiModeActivity.this, GatewayHomeActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
        overridePendingTransition(R.anim.slide_in1, R.anim.slide_out1);
        finish();
    }
}
