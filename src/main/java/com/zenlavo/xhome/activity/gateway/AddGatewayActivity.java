/*
 * Collects a new gateway's name, UID, user ID and password from a form and saves it through
 * Global.dbHandler. The UID field can be typed, filled by a ZXing QR scan whose result returns in
 * onActivityResult, or picked from a LAN search list that lanSearch builds and ShowUIDList
 * displays. On OK, addGateway checks each field in order and then checks the UID against stored
 * gateways. The activity sets RESULT_OK and finishes only when that succeeds, and Cancel finishes
 * with RESULT_CANCELED.
 */
package com.zenlavo.xhome.activity.gateway;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.st_LanSearchInfo;
import com.zenlavo.xhome.R;
import com.zenlavo.xhome.models.GatewayModel;
import com.zenlavo.xhome.utils.Global;
import com.zenlavo.xhome.utils.Utils;

import java.util.ArrayList;

public class AddGatewayActivity extends AppCompatActivity implements View.OnClickListener {
    EditText edit_gatewayname, edit_uid, edit_userid, edit_password;
    Button btn_scanqr, btn_ok, btn_cancel, btn_lansearch;
    /**
     * UIDs from the latest LAN search; the dialog's item positions map straight back into this
     * list, so it must not change while the dialog is open.
     */
    ArrayList<String> list = new ArrayList<>();
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gateway_add);
        // Views must be bound before listeners are attached, since initListeners dereferences the
        // button fields.
        bindViews();
        initListeners();
    }

    private void bindViews()
    {
        edit_gatewayname = findViewById(R.id.edit_gatewayname);
        edit_uid = findViewById(R.id.edit_uid);
        edit_userid = findViewById(R.id.edit_userid);
        edit_password = findViewById(R.id.edit_password);
        btn_scanqr = findViewById(R.id.btn_scanqr);
        btn_lansearch = findViewById(R.id.btn_lansearch);
        btn_ok = findViewById(R.id.btn_ok);
        btn_cancel = findViewById(R.id.btn_cancel);
    }

    private void initListeners()
    {
        btn_scanqr.setOnClickListener(this);
        btn_lansearch.setOnClickListener(this);
        btn_ok.setOnClickListener(this);
        btn_cancel.setOnClickListener(this);
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.btn_scanqr:
            {
                IntentIntegrator integrator = new IntentIntegrator(this);
                // Lets the scanner follow device rotation; the scanned text arrives later in
                // onActivityResult, not here.
                integrator.setOrientationLocked(false);
                integrator.initiateScan();
            }
            break;
            case R.id.btn_ok:
            {
                // On failure addGateway shows its own alert and the activity stays open so the
                // user can correct the form.
                if(addGateway())
                {
                    setResult(RESULT_OK);
                    finish();
                }
            }
            break;
            case R.id.btn_cancel:
            {
                setResult(RESULT_CANCELED);
                finish();
            }
            break;
            case R.id.btn_lansearch:
            {
                lanSearch();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // parseActivityResult returns null for request codes that aren't the scanner's, and those
        // results are passed on to the superclass below.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if (result != null)
        {
            // Null contents means the user backed out of the scanner, so the UID field is left as
            // it was.
            if (result.getContents() == null)
            {
                Toast.makeText(this, "QR Code scan cancelled.", Toast.LENGTH_LONG).show();
            }
            else
            {
                edit_uid.setText(result.getContents());
            }
        }
        else
        {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    private void lanSearch()
    {
        // Start each search with a fresh list so repeated searches don't duplicate entries
        list.clear();
        st_LanSearchInfo searchResults[] = Camera.SearchLAN();
        // A null or empty result still reaches ShowUIDList with an empty list, which then shows
        // the "No device found." toast.
        if(searchResults != null && searchResults.length > 0)
        {
            for (st_LanSearchInfo lanSearchInfo : searchResults)
            {
                // String.trim strips leading and trailing characters up to U+0020, so NUL or space
                // padding in the UID buffer is dropped before the UID is listed.
                String UID = new String(lanSearchInfo.UID).trim();
                list.add(UID);
            }
        }
        ShowUIDList();
    }

    private void ShowUIDList()
    {
        if(list.size() == 0)
        {
            Toast.makeText(this, "No device found.",Toast.LENGTH_SHORT).show();
        }
        else
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("LAN search");
            // Checked index -1 preselects no row; which is the tapped row's position, equal to its
            // index in list because the array is built from list in order.
            builder.setSingleChoiceItems(list.toArray(new String[list.size()]), -1, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    String UID = list.get(which);
                    edit_uid.setText(UID);
                    dialog.dismiss();
                }

            });
            // A null listener makes Cancel simply close the dialog, leaving the UID field
            // unchanged.
            builder.setNegativeButton("Cancel", null);
            builder.create().show();
        }
    }

    private boolean addGateway()
    {
        // Fields are checked top to bottom, and the first empty one stops validation, takes focus
        // and is named in the alert; with name filled and UID blank, only the UID message appears.
        // Values aren't trimmed, so a field holding only spaces passes.
        String gateway_name = edit_gatewayname.getText().toString();
        if(gateway_name.isEmpty())
        {
            Utils.showAlert(this,"Warning", "Make sure you complete all of the fields.\nGateway Name is missing.");
            edit_gatewayname.requestFocus();
            return false;
        }

        String gateway_uid = edit_uid.getText().toString();
        if(gateway_uid.isEmpty())
        {
            Utils.showAlert(this,"Warning", "Make sure you complete all of the fields.\nGateway UID is missing.");
            edit_uid.requestFocus();
            return false;
        }

        String user_id = edit_userid.getText().toString();
        if(user_id.isEmpty())
        {
            Utils.showAlert(this,"Warning", "Make sure you complete all of the fields.\nID is missing.");
            edit_userid.requestFocus();
            return false;
        }

        String user_password = edit_password.getText().toString();
        if(user_password.isEmpty())
        {
            Utils.showAlert(this,"Warning", "Make sure you complete all of the fields.\nPassword is missing.");
            edit_password.requestFocus();
            return false;
        }

        // This check runs only after all four fields are filled and looks at the UID alone, so two
        // gateways may share a name.
        if(Global.dbHandler.check_gateway(gateway_uid))
        {
            Utils.showAlert(this,"Warning", "This gateway is already exist.\nSelect another Gateawy.");
            return false;
        }

        // Reaching this point means the record was handed to add_gateway, and onClick then
        // finishes with RESULT_OK.
        GatewayModel gateway = new GatewayModel(gateway_name, gateway_uid, user_id, user_password);
        Global.dbHandler.add_gateway(gateway);
        return true;
    }
}
