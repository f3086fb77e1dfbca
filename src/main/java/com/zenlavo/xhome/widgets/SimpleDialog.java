/*
 * Shows a yes/no confirmation whose title, message and button labels are picked by an int mode
 * constant from Constants, with name spliced into the message for some modes. OK reports the mode
 * to the Simplelistener and dismisses the dialog. In the include-security mode the two buttons
 * offer a choice instead, and cancel also reports to the Cancellistener. The listeners are read
 * only when a button is tapped, so they must be set before that but may be set after showDialog.
 */
package com.zenlavo.xhome.widgets;

import android.app.Dialog;
import android.content.Context;
import android.os.Vibrator;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.zenlavo.xhome.R;
import com.zenlavo.xhome.utils.Constants;

public class SimpleDialog extends Dialog{
    TextView title;
    TextView comment;
    int mode = 0;
    /**
     * Decides whether OK vibrates; the mode chain in showDialog switches it off for reboot, backup
     * and restore.
     */
    boolean vibrationMode = true;
    Simplelistener _listener;
    Cancellistener cancellistener;
    Context mContext;
    /**
     * Item name inserted into the message for the room, scene, gateway, device-from-room,
     * device-from-scene, intelligent-scene and camera-from-room modes.
     */
    String name;

    public SimpleDialog(Context context, int mode, String name){
        super(context);
        mContext = context;
        this.mode = mode;
        this.name = name;

    }

    public void setListener(Simplelistener listener){
        _listener = listener;
    }
    public void setCancelListener(Cancellistener listener){
        cancellistener = listener;
    }

    public void showDialog(){
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A back press cancels the dialog without calling either listener, even in the
        // include-security mode.
        setCancelable(true);
        setContentView(R.layout.dialog_simple);

        Button cancel_btn = findViewById(R.id.cancel_btn);
        cancel_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In mode 20 both buttons are choices, so cancel reports through cancellistener,
                // which must be set beforehand. In every other mode cancel only cancels the dialog.
                if(mode == Constants.INCLUDE_SECURITY) {
                    cancellistener.onCancelButtonPressed(mode);
                }
                // cancel() also fires any OnCancelListener set on the dialog, unlike the dismiss()
                // that OK uses.
                cancel();
            }
        });
        Button ok_btn = findViewById(R.id.ok_btn);
        ok_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // vibrationMode is read at tap time, so the assignments made further down in
                // showDialog take effect even though this handler is created first.
                // Include-security never vibrates, because its OK is a choice rather than a
                // confirmation.
                if(vibrationMode && mode!=Constants.INCLUDE_SECURITY) {
                    // Get instance of Vibrator from current Context
                    Vibrator vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
                    // Vibrate for 500 milliseconds
                    vibrator.vibrate(500);
                }

                // Must be set via setListener. OK reports through this in every mode, including
                // include-security, where it means Security Lock.
                _listener.onOkButtonPressed(mode);
                dismiss();
            }
        });

        title = findViewById(R.id.title);
        comment = findViewById(R.id.comment);
        // Defaults used when mode matches none of the branches: an empty title and message, with
        // the buttons keeping the layout's labels.
        String _title = "";
        String _comment = "";

        // Only this branch relabels both buttons for a confirmation; the delete modes keep the
        // layout labels and leave vibration on.
        if(mode == Constants.REBOOT_GATEWAY) {
            ok_btn.setText("Confirm");
            cancel_btn.setText("Cancel");
            _title = "Reboot Gateway";
            _comment = "Are you sure you want to reboot gateway?";
            vibrationMode = false;
        } else if(mode == Constants.BACKUP_SETTING) {
            _title = "Backup";
            _comment = "Your current setting will be backup to the system.";
            vibrationMode = false;
        }else if(mode == Constants.RESTORE_SETTING) {
            _title = "Restore";
            _comment = "Are you sure you want to restore to the last backup?";
            vibrationMode = false;
        }else if(mode == Constants.DELETE_ROOM){
            _title = "Delete Room";
            _comment = "Are you sure you want to delete " + name + " room?";
        }else if(mode == Constants.DELETE_SCENE){
            _title = "Delete Scene";
            _comment = "Are you sure you want to delete " + name + " scene?";
        }else if(mode == Constants.DELETE_GATEWAY){
            _title = "Delete Gateway";
            _comment = "Are you sure you want to delete " + name + " gateway?";
        }else if(mode == Constants.DELETE_DEVICE_ROOM){
            _title = "Remove Device";
            _comment = "Are you sure you want to remove this device from " + name + " Room?";
        }else if(mode == Constants.DELETE_DEVICE_SCENE){
            _title = "Remove Device";
            _comment = "Are you sure you want to remove this device from " + name + " Scene?";
        }else if(mode == Constants.DELETE_INTELLIGENT_SCENE){
            _title = "Remove Intelligent Scene";
            _comment = "Are you sure you want to remove Intelligent Scene " + name + " ?";
        }else if(mode == Constants.DELETE_TRIGGER){
            _title = "Remove Device";
            _comment = "Are you sure you want to remove this device from If ?";
        }else if(mode == Constants.DELETE_COMP){
            _title = "Remove Device";
            _comment = "Are you sure you want to remove this device from Then ?";
        }else if(mode == Constants.DELETE_COMP_SCENE){
            _title = "Remove One Click Scene";
            _comment = "Are you sure you want to remove this one click scene ?";
        }else if(mode == Constants.DELETE_SCHEDULE){
            _title = "Remove Schedule";
            _comment = "Are you sure you want to remove this schedule ?";
        }else if(mode == Constants.INCLUDE_SECURITY){
            _title = "Include";
            _comment = "Which kind of device you want to include ?";

            cancel_btn.setText("Normal Device");
            cancel_btn.setBackgroundColor(mContext.getResources().getColor(R.color.navy_bright));
            ok_btn.setText("Security Lock");
            ok_btn.setBackgroundColor(mContext.getResources().getColor(R.color.navy_bright));
        }else if(mode == Constants.DELETE_CAMERA){
            _title = "Remove camera";
            _comment = "Are you sure you want to remove this camera ?";
        }else if(mode == Constants.DELETE_CAMERA_FROM_ROOM){
            _title = "Remove camera";
            _comment = "Are you sure you want to remove this camera from room " + name + " ?";
        }else if(mode == Constants.SET_ROUTER_WIFI_INFO){
            _title = "Wi-fi Info";
            _comment = "The router will restart after you change the Wifi settings.\nPlease login to the application again.";
        }else if(mode == Constants.SET_ROUTER_WIFI_MODE){
            _title = "Wi-fi Mode";
            _comment = "The router will restart after you change the Wifi mode.\nPlease login to the application again.";
        }

        title.setText(_title);
        comment.setText(_comment);
        show();
    }

    public interface Simplelistener{
        void onOkButtonPressed(int mode);
    }

    public interface Cancellistener{
        void onCancelButtonPressed(int mode);
    }
}
