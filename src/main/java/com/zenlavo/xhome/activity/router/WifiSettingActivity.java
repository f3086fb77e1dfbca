/*
 * Loads and edits the router's Wi-Fi names and passwords for two groups, _24 and _5. Each group
 * has its own tab and layout. On start, a progress dialog covers a GetRouterWifiInfo request,
 * whose reply fills four String fields that updateInfo copies into the edit texts. Save copies all
 * four edit texts back into those fields, and setInfo checks them, asks for confirmation, and
 * sends them through SetRouterWifiInfo. After 1.5 seconds the screen returns to
 * GatewayHomeActivity. The four fields are shared by the fetch, updateInfo, the save button and
 * setInfo.
 */
package com.zenlavo.xhome.activity.router;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.zenlavo.xhome.R;
import com.zenlavo.xhome.activity.gateway.GatewayHomeActivity;
import com.zenlavo.xhome.services.ENUM;
import com.zenlavo.xhome.services.HttpServiceManager;
import com.zenlavo.xhome.services.ServiceListener;
import com.zenlavo.xhome.utils.Constants;
import com.zenlavo.xhome.widgets.SimpleDialog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WifiSettingActivity extends AppCompatActivity {

    LinearLayout layout_24,layout_5;
    Button btn_24,btn_5,btn_save;

    EditText edit_name_24,edit_pwd_24,edit_name_5,edit_pwd_5;

    ProgressDialog progressDialog;
    HttpServiceManager serviceManager;

    /**
     * Each starts empty, so a value the router leaves out becomes empty text, and setInfo rejects
     * it unless the user fills it in.
     */
    String name24 = "";
    String name5 = "";
    String pwd24 = "";
    String pwd5 = "";

    SimpleDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_router_wifi_setting);

        bindViews();
        initListeners();
        // Runs after bindViews because it uses the bound views. The listeners are already attached
        // when the fetch starts.
        initContents();

    }

    public void bindViews()
    {
        layout_24 = findViewById(R.id.layout_24);
        layout_5 = findViewById(R.id.layout_5);
        btn_24 = findViewById(R.id.btn_24);
        btn_5 = findViewById(R.id.btn_5);
        btn_save = findViewById(R.id.save_btn);
        edit_name_24 = findViewById(R.id.edit_name_24);
        edit_pwd_24 = findViewById(R.id.edit_pwd_24);
        edit_name_5 = findViewById(R.id.edit_name_5);
        edit_pwd_5 = findViewById(R.id.edit_pwd_5);
    }

    public void initListeners()
    {
        // The two tab handlers mirror each other. Each shows one layout, hides the other, and
        // swaps the navy and white text colours, so only one group is visible at a time.
        btn_24.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btn_5.setTextColor(getResources().getColor(R.color.white));
                layout_5.setVisibility(View.GONE);

                btn_24.setTextColor(getResources().getColor(R.color.navy));
                layout_24.setVisibility(View.VISIBLE);
            }
        });

        btn_5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btn_24.setTextColor(getResources().getColor(R.color.white));
                layout_24.setVisibility(View.GONE);

                btn_5.setTextColor(getResources().getColor(R.color.navy));
                layout_5.setVisibility(View.VISIBLE);
            }
        });

        btn_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // All four edit texts are read, including the hidden tab's, and they replace
                // whatever the fetch stored.
                name24 = edit_name_24.getText().toString();
                name5 = edit_name_5.getText().toString();
                pwd24 = edit_pwd_24.getText().toString();
                pwd5 = edit_pwd_5.getText().toString();

                setInfo();
            }
        });

    }


    public void initContents()
    {
        // The _24 tab is shown first. btn_5 keeps its layout colour until a tab is tapped.
        btn_24.setTextColor(getResources().getColor(R.color.navy));
        layout_5.setVisibility(View.GONE);

        serviceManager = HttpServiceManager.getInstance();
        // Every path through both callbacks below ends in dissmissProgress: a nonzero state, a
        // normal parse, a JSONException, and a failure.
        progressDialog = ProgressDialog.show(WifiSettingActivity.this,"","Loading...");


        serviceManager.GetRouterWifiInfo(new ServiceListener() {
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

                        }
                        else
                        {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    dissmissProgress();
                                }
                            });
                            return;
                        }
                    }
                    // Every element is searched for all four keys, and later elements overwrite
                    // earlier ones. For example, [{g24ssid:A},{g24ssid:B,g58ssid:C}] gives name24
                    // B and name5 C, and a missing key keeps its earlier value.
                    if(object.has("wifiInfo"))
                    {
                        JSONArray children = object.getJSONArray("wifiInfo");
                        for(int i = 0; i<children.length(); i++)
                        {
                            JSONObject item = children.getJSONObject(i);
                            if(item.has("g24ssid"))
                            {
                                name24 = item.getString("g24ssid");
                            }
                            if(item.has("g24pwd"))
                            {
                                pwd24 = item.getString("g24pwd");
                            }

                            if(item.has("g58ssid"))
                            {
                                name5 = item.getString("g58ssid");
                            }
                            if(item.has("g58pwd"))
                            {
                                pwd5 = item.getString("g58pwd");
                            }
                        }

                        // Posted before the dismissal below, so the fields are filled before the
                        // progress dialog disappears.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                updateInfo();
                            }
                        });

                    }
                } catch (JSONException e) {
                    // A malformed reply skips the field update but still falls through to the
                    // dismissal.
                    e.printStackTrace();
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dissmissProgress();
                    }
                });
            }

            @Override
            public void OnFailed(ENUM.SERVICE_TYPE tag) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dissmissProgress();
                    }
                });
            }
        });
    }

    public void updateInfo()
    {
        edit_name_24.setText(name24);
        edit_name_5.setText(name5);
        edit_pwd_24.setText(pwd24);
        edit_pwd_5.setText(pwd5);
    }


    public void setInfo()
    {
        // All four values must be non-empty, including the group on the hidden tab. For example, a
        // blank _5 password alone shows the toast, and no dialog opens.
        if(name24.isEmpty() || pwd24.isEmpty() || name5.isEmpty() || pwd5.isEmpty())
        {
            Toast.makeText(WifiSettingActivity.this,"Can't be empty",Toast.LENGTH_SHORT).show();
            return;
        }

        // No cancel listener is set, because nothing on screen changes before the confirmation.
        dialog = new SimpleDialog(WifiSettingActivity.this,Constants.SET_ROUTER_WIFI_INFO,"");
        dialog.showDialog();
        dialog.setListener(new SimpleDialog.Simplelistener() {
            @Override
            public void onOkButtonPressed(int flag) {
                serviceManager.SetRouterWifiInfo(setInfoListener,name24,pwd24,name5,pwd5);
                // This timer does not wait for setInfoListener, so the result toast may appear
                // after this screen has closed.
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
     * Only shows a toast and changes no fields. A reply without a state key shows nothing.
     */
    ServiceListener setInfoListener = new ServiceListener() {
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
                                Toast.makeText(WifiSettingActivity.this,"Set Wi-fi info success",Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                    else
                    {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(WifiSettingActivity.this,"Set Wi-fi info fail",Toast.LENGTH_SHORT).show();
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
                    Toast.makeText(WifiSettingActivity.this,"Set Wi-fi info fail",Toast.LENGTH_SHORT).show();
                }
            });
        }
    };

    /**
     * Same return as in the mode screen: clear the stack above GatewayHomeActivity, then finish
     * this activity.
     */
    private void logout()
    {
        Intent i = new Intent(WifiSettingActivity.this, GatewayHomeActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
        overridePendingTransition(R.anim.slide_in1, R.anim.slide_out1);
        finish();

    }

    /**
     * Clears the reference only after dismissing a showing dialog, so repeated calls after the
     * first do nothing.
     */
    public void dissmissProgress() {
        if(progressDialog!=null)
        {
            if(progressDialog.isShowing())
            {
                progressDialog.dismiss();
                progressDialog = null;
            }
        }
    }
}
