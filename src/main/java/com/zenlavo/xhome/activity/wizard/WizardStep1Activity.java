/*
 * Runs the first wizard step, where the user types a room name and picks a room type from a
 * spinner. Continue checks the name, settles the type, shows a progress dialog and asks
 * HttpServiceManager to add the room. On success the listener builds a RoomModel whose icon and
 * image come from the type's position in room_title_list, and stores it in Global.roomList under
 * the name. It then either opens step 2 or, when started with mode 101, simply closes. The spinner
 * adapter and its touch listener share selected_roomimage with the Continue handler and the
 * success callback.
 */
package com.zenlavo.xhome.activity.wizard;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.zenlavo.xhome.R;
import com.zenlavo.xhome.activity.BaseDrawerActivity;
import com.zenlavo.xhome.models.RoomModel;
import com.zenlavo.xhome.services.ENUM;
import com.zenlavo.xhome.services.HttpServiceManager;
import com.zenlavo.xhome.services.ServiceListener;
import com.zenlavo.xhome.utils.Global;
import com.zenlavo.xhome.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class WizardStep1Activity extends BaseDrawerActivity {

    Button btn_continue;
    Spinner spinner;
    TextView hint, text_step;
    EditText edit_name;
    /**
     * Stays empty until a dropdown row is touched; Continue then takes the spinner's selection.
     * It must match an entry of room_title_list for the icon and image lookups on success.
     */
    String selected_roomimage = "";
    /**
     * Taken from the "mode" intent extra, defaulting to 0. The value 101 hides the step label and
     * makes success close the screen without opening step 2.
     */
    int mode = 0;

    HttpServiceManager serviceManager;
    ProgressDialog progressDialog;
    ServiceListener addRoom_listener = new ServiceListener() {

        @Override
        public void OnSuccess(Object param, ENUM.SERVICE_TYPE type) {

            // The name is read again from the field when the reply arrives, not taken from the
            // value sent with the request.
            String roomName = edit_name.getText().toString();

            RoomModel newItem = new RoomModel();
            newItem.title = roomName;

            String[] all_titles = getResources().getStringArray(R.array.room_title_list);
            List<String> titleList = new ArrayList<String>(Arrays.asList(all_titles));
            TypedArray imgs = getResources().obtainTypedArray(R.array.room_image_list);
            TypedArray icons = getResources().obtainTypedArray(R.array.room_icon_list);

            // The three resource arrays are parallel: if the type sits at position n of
            // room_title_list, entry n of room_icon_list and room_image_list is used, so their
            // orders must match.
            newItem.icon = icons.getResourceId(titleList.indexOf(selected_roomimage), 0);
            newItem.image = imgs.getResourceId(titleList.indexOf(selected_roomimage), 0);

            // Keyed by name, so adding a room whose name already exists replaces the earlier
            // model.
            Global.roomList.put(roomName, newItem);

            dismissProgress();

            if (mode != 101){
                Intent intent = new Intent(WizardStep1Activity.this, WizardStep2Activity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in1, R.anim.slide_out1);
            }
            finish();
        }

        @Override
        public void OnFailed(ENUM.SERVICE_TYPE type) {
            // The dialog is dismissed on failure too, so the user can edit and press Continue
            // again.
            dismissProgress();

            Toast.makeText(WizardStep1Activity.this, "Create Room Operation Failure.", Toast.LENGTH_LONG).show();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getLayoutInflater().inflate(R.layout.activity_wizard_step1, contentLayout);

        // Read before initContent, which uses it to hide the step label.
        mode = getIntent().getIntExtra("mode", 0);

        bindViews();
        initContent();
        initListeners();
    }

    public void bindViews(){
        btn_continue = findViewById(R.id.btn_continue);
        spinner = findViewById(R.id.spinner);
        hint = findViewById(R.id.hint);
        text_step = findViewById(R.id.text_step);
        edit_name = findViewById(R.id.edit_name);
    }

    public void initContent(){
        // These are the spinner labels; the "Custom Room" fallback in the Continue handler and
        // selected_roomimage must use the same spelling as room_title_list.
        String[] options = {
                "Living Room", "Bedroom", "Kidsroom", "Kitchen", "Hallway", "Bathroom", "Custom Room"
        };

        SpinnerAdapter adapter = new SpinnerAdapter(this, R.layout.spinner_item, options);
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        spinner.setAdapter(adapter);

        if (mode == 101){
            text_step.setVisibility(View.INVISIBLE);
        }
    }

    public void initListeners(){
        serviceManager = HttpServiceManager.getInstance();

        btn_continue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String roomName = edit_name.getText().toString();
                // Only an empty name is rejected; a name of spaces passes this check.
                if (roomName.isEmpty()){
                    Utils.showAlert(WizardStep1Activity.this, "Warning", "Name can't be empty.");
                } else {
                    // If no dropdown row was ever touched, the type becomes "Custom Room" whatever
                    // item the spinner holds.
                    if (selected_roomimage.isEmpty()){
                        selected_roomimage = "Custom Room";
                    } else {
                        // The list may close without a new choice, so the type is the one shown.
                        selected_roomimage = (String) spinner.getSelectedItem();
                    }

                    // The success and failure callbacks close this dialog through dismissProgress.
                    progressDialog = ProgressDialog.show(WizardStep1Activity.this, "", "Create New Room Now...");
                    serviceManager.addRoom(roomName, selected_roomimage, addRoom_listener);
                }
            }
        });
    }

    /**
     * Inflates the one given layout for both the closed spinner and its dropdown rows, and shows
     * the text at size 11.
     */
    public class SpinnerAdapter extends ArrayAdapter<String> {
        String[] items = new String[] {};
        int textViewResourceId;

        public SpinnerAdapter(final Context context,
                              final int textViewResourceId, final String[] objects) {
            super(context, textViewResourceId, objects);
            items = objects;
            this.textViewResourceId = textViewResourceId;
        }

        @Override
        public View getDropDownView(final int position, View convertView,
                                    final ViewGroup parent) {

            // Reuses a recycled row when the spinner offers one and inflates only when none is
            // available.
            if (convertView == null) {
                convertView = LayoutInflater.from(WizardStep1Activity.this).inflate(
                        textViewResourceId, parent, false);
            }
            TextView textView = (TextView) convertView
                    .findViewById(android.R.id.text1);
            textView.setText(items[position]);
            textView.setTextSize(11);
            // A touch on a dropdown row marks that a type is being chosen. Returning false lets
            // the spinner still handle the touch, select the row and close the list.
            convertView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    hint.setVisibility(View.GONE);
                    selected_roomimage = items[position];
                    return false;
                }
            });
            return convertView;
        }


        @Override
        public View getView(final int position, View convertView,
                            final ViewGroup parent) {

            if (convertView == null) {
                convertView = LayoutInflater.from(WizardStep1Activity.this).inflate(
                        textViewResourceId, parent, false);
            }
            TextView textView = (TextView) convertView
                    .findViewById(android.R.id.text1);
            // The closed spinner's label stays blank until a dropdown row has been touched, so the
            // hint stands alone at first.
            if (!selected_roomimage.isEmpty()) {
                textView.setText(items[position]);
            }
            textView.setTextSize(11);
            return convertView;
        }

    }

    /**
     * Checks null and isShowing, so calling it with no dialog created or one already closed does
     * nothing.
     */
    private void dismissProgress(){
        if(progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
}
