/*
 * A dialog for entering a camera's name, UID and password, where the UID can be typed, scanned
 * from a QR code or picked from a LAN search. showDialog must run first, because it inflates the
 * layout, finds the views and wires the buttons that every other method relies on. On OK, a
 * missing name or UID, or a model already present in Global.cameraList, triggers an alert and
 * keeps the dialog open. Otherwise a new CameraModel goes to the listener and the dialog closes.
 * The name field suggests room names taken from Global.roomList.
 */
package com.zenlavo.xhome.widgets;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.st_LanSearchInfo;
import com.zenlavo.xhome.R;
import com.zenlavo.xhome.models.CameraModel;
import com.zenlavo.xhome.utils.Global;
import com.zenlavo.xhome.utils.Utils;

import java.util.ArrayList;

public class AddCameraDialog extends Dialog {
    Context mContext;
    Button btn_scanqr, btn_lansearch;
    CustomAutoComplete camera_name;
    EditText camera_uid, camera_pwd;
    AddCameraListener _listener;
    CameraModel cameraModel;

    public interface AddCameraListener {
        void onOkButtonPressed(CameraModel model);
    }

    public AddCameraDialog(Context context) {
        super(context);
        this.mContext = context;
    }

    public AddCameraDialog(Context context, CameraModel cameraModel) {
        super(context);
        this.mContext = context;
        this.cameraModel = cameraModel;
    }

    /**
     * camera_uid is only assigned inside showDialog, so this must be called after it.
     */
    public void QRcodeSetText(String qrcode) {
        camera_uid.setText(qrcode);
    }

    public void setListener(AddCameraListener listener) {
        this._listener = listener;
    }

    public void showDialog() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCancelable(true);
        setContentView(R.layout.dialog_add_camera);
        findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        btn_scanqr = findViewById(R.id.btn_scanqr);
        btn_lansearch = findViewById(R.id.btn_lansearch);
        btn_scanqr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The scan is launched from the hosting Activity, so mContext must be one. The
                // result comes back to that Activity rather than to this dialog, and QRcodeSetText
                // lets the Activity push the UID in.
                IntentIntegrator intent = new IntentIntegrator((Activity) mContext);
                intent.setOrientationLocked(false);
                intent.initiateScan();
            }
        });
        btn_lansearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lanSearch();
            }
        });
        findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the name and UID are required; the password may be left empty.
                String name = camera_name.getText().toString();
                String uid = camera_uid.getText().toString();
                String password = camera_pwd.getText().toString();
                if (name.isEmpty() || uid.isEmpty()) {
                    Utils.showAlert(mContext, "Warning",
                            "Make sure you complete all of the fields.\n" +
                                    "Name or UID is missing.");
                    return;
                }

                CameraModel model = new CameraModel();
                model.uid = uid;
                model.name = name;
                model.password = password;
                // Duplicates are found through CameraModel equality, comparing the new model (uid,
                // name and password set) against every value in Global.cameraList.
                if (Global.cameraList.values().contains(model) == true) {
                    Utils.showAlert(mContext, "Error", "A camera with this UID already exist.");
                    return;
                }

                // setListener must have been called before OK is pressed, because the listener is
                // used without a null check.
                _listener.onOkButtonPressed(model);
                dismiss();
            }
        });
        // The views are looked up after their click handlers are attached; this works because the
        // handlers only read them when clicked, which happens after show().
        camera_name = findViewById(R.id.camera_name);
        camera_uid = findViewById(R.id.camera_uid);
        camera_pwd = findViewById(R.id.camera_pwd);

        // The suggestions are a snapshot of the room names at show time, so rooms added later will
        // not appear.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>
                (mContext, android.R.layout.simple_dropdown_item_1line, new ArrayList<String>(Global.roomList.keySet()));
        camera_name.setAdapter(adapter);
        camera_name.setThreshold(0);

        show();
    }

    /**
     * Holds the UIDs from the last LAN search. ChooseUIDOnClickEvent indexes into this list, so it
     * must not change while the chooser is open.
     */
    ArrayList<String> list = new ArrayList<String>();

    /**
     * Runs on the thread of the click that called it. The list is cleared first, so a search with
     * no results shows the "No device found." toast.
     */
    private void lanSearch() {
        st_LanSearchInfo[] lanSearchInfos = Camera.SearchLAN();
        list.clear();
        if (lanSearchInfos != null && lanSearchInfos.length > 0) {
            for (int i = 0; i < lanSearchInfos.length; i++) {
                // String.trim removes leading and trailing characters up to and including space,
                // which also strips NUL padding from the UID bytes.
                String uid = new String(lanSearchInfos[i].UID).trim();
                list.add(uid);
            }
        }
        ShowUIDList();
    }

    private void ShowUIDList() {
        if (list.size() == 0) {
            Toast.makeText(mContext, "No device found.", Toast.LENGTH_SHORT).show();
        } else {
            AlertDialog.Builder dg = new AlertDialog.Builder(mContext);
            dg.setTitle("LAN search");
            // Passing -1 opens the chooser with no row checked.
            dg.setSingleChoiceItems(list.toArray(new String[list.size()]), -1, new ChooseUIDOnClickEvent());
            dg.setNegativeButton("Cancel", null);
            dg.create().show();
        }
    }

    class ChooseUIDOnClickEvent implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            String strChooseUID = list.get(which);
            camera_uid.setText(strChooseUID);
            dialog.dismiss();
        }
    }
}
