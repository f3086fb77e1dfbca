/*
 * A dialog that collects a new email address and passes it to the listener once it passes
 * validation. The views exist only after showDialog runs. Each failed check shows an alert, moves
 * focus back to the field and keeps the dialog open.
 */
package com.zenlavo.xhome.widgets;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import com.zenlavo.xhome.R;
import com.zenlavo.xhome.utils.Utils;

public class ChangeEmailDialog extends Dialog {
    Context mContext;
    EditText email_edit;
    ChangeEmailListener _listener;

    public interface ChangeEmailListener {
        void onOkButtonPressed(String email);
    }

    public ChangeEmailDialog(Context context) {
        super(context);
        this.mContext = context;
    }

    public void setListener(ChangeEmailListener listener) {
        this._listener = listener;
    }

    public void showDialog() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCancelable(true);
        setContentView(R.layout.dialog_change_email);
        findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String email = email_edit.getText().toString();
                // Emptiness is tested on its own so the user sees a "missing" message rather than
                // "not valid", although isValidEmail would reject empty input too.
                if (email.isEmpty()) {
                    Utils.showAlert(mContext, "Warning",
                            "Make sure you complete all of the fields.\n" +
                                    "E-mail is missing.");
                    email_edit.requestFocus();
                    return;
                }
                if (!Utils.isValidEmail(email)) {
                    Utils.showAlert(mContext, "Warning",
                            "Make sure you complete all of the fields.\n" +
                                    "E-mail is not Valid.");
                    email_edit.requestFocus();
                    return;
                }
                // Reached only with text that matched the full email pattern. setListener must
                // have been called first, because the listener is used without a check.
                _listener.onOkButtonPressed(email);
                dismiss();
            }
        });
        email_edit = findViewById(R.id.email_edit);
        show();
    }
}
