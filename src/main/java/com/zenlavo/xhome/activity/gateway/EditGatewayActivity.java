/*
 * Edits an existing gateway received as a serialized GatewayModel under the "GATEWAY" extra.
 * onCreate reads the model, binds the four fields and fills them from it, keeping the starting UID
 * in originUid. Save copies the fields back into the same model and writes it through
 * Global.dbHandler, using an update or a delete-then-add depending on whether the UID changed.
 * Cancel finishes without writing anything.
 */
package com.zenlavo.xhome.activity.gateway;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.zenlavo.xhome.R;
import com.zenlavo.xhome.models.GatewayModel;
import com.zenlavo.xhome.utils.Global;

public class EditGatewayActivity extends AppCompatActivity implements View.OnClickListener {

    EditText edit_gatewayname, edit_uid, edit_userid, edit_password;
    Button btn_save, btn_cancel;
    GatewayModel edit_gateway;
    /**
     * UID as loaded, kept apart from edit_gateway because Save overwrites edit_gateway.gateway_uid
     * before the comparison.
     */
    String originUid = "";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gateway_edit);
        Intent intent = getIntent();
        edit_gateway = (GatewayModel) intent.getSerializableExtra("GATEWAY");

        bindViews();
        initListeners();
        // initContent needs both the model read above and the bound views, so it must run last.
        initContent();
    }

    private void bindViews()
    {
        edit_gatewayname = findViewById(R.id.edit_gatewayname);
        edit_uid = findViewById(R.id.edit_uid);
        edit_userid = findViewById(R.id.edit_userid);
        edit_password = findViewById(R.id.edit_password);
        btn_save = findViewById(R.id.btn_save);
        btn_cancel = findViewById(R.id.btn_cancel);
    }

    private void initListeners()
    {
        btn_save.setOnClickListener(this);
        btn_cancel.setOnClickListener(this);
    }

    private void initContent()
    {
        originUid = edit_gateway.gateway_uid;
        edit_gatewayname.setText(edit_gateway.gateway_name);
        edit_uid.setText(edit_gateway.gateway_uid);
        edit_userid.setText(edit_gateway.user_id);
        edit_password.setText(edit_gateway.user_password);
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.btn_save:
            {
                edit_gateway.gateway_name = edit_gatewayname.getText().toString();
                edit_gateway.gateway_uid = edit_uid.getText().toString();
                edit_gateway.user_id = edit_userid.getText().toString();
                edit_gateway.user_password = edit_password.getText().toString();

                // Unchanged UID: update in place. Changed UID, for example A to B: delete_gateway
                // removes the entry under A and add_gateway stores the model under B, so the
                // record under the old UID is not left behind.
                if(originUid.equals(edit_gateway.gateway_uid))
                {
                    Global.dbHandler.update_gateway(edit_gateway);
                }
                else
                {
                    Global.dbHandler.delete_gateway(originUid);
                    Global.dbHandler.add_gateway(edit_gateway);
                }
                setResult(RESULT_OK);
                finish();
            }
            break;
            case R.id.btn_cancel:
            {
                setResult(RESULT_CANCELED);
                finish();
            }
            break;
        }
    }
}
