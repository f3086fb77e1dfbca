/*
 * A dialog that collects a mobile number and hands it to the listener on OK. showDialog builds the
 * views and must be called first.
 */
package com.zenlavo.xhome.widgets;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import com.zenlavo.xhome.R;
import com.zenlavo.xhome.utils.Utils;

public class ChangeMobileDialog extends Dialog {
    Context mContext;
    EditText mobile_edit;
    ChangeMobileListener _listener;

    public interface ChangeMobileListener {
        void onOkButtonPressed(String mobile);
    }

    public ChangeMobileDialog(Context context) {
        super(context);
        this.mContext = context;
    }

    public void setListener(ChangeMobileListener listener) {
        this._listener = listener;
    }

    public void showDialog() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCancelable(true);
        setContentView(R.layout.dialog_change_mobile);
        findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String mobile = mobile_edit.getText().toString();
                // Only emptiness is checked; any non-empty text, including letters or spaces, is
                // passed on unchanged.
                if (mobile.isEmpty()) {
                    Utils.showAlert(mContext, "Warning",
                            "Make sure you complete all of the fields.\n" +
                                    "Mobile number is missing.");
                    mobile_edit.requestFocus();
                    return;
                }
                // The dialog closes only after the listener returns. setListener must have been
                // called, because the listener is used without a check.
                _listener.onOkButtonPressed(mobile);
                dismiss();
            }
        });
        mobile_edit = findViewById(R.id.mobile_edit);
        show();
    }
}
