/*
 * A dialog with three stages that share one OK button: verify the current password, enter and
 * confirm a new one, or request a reset by email. On each OK press, the stage is chosen by which
 * layout is visible, tested in that order, so layout visibility is the only state the dialog
 * keeps. A correct current password moves the dialog to the new-password stage, and the forgot
 * link switches it to the email stage. The listener receives either the new password with true or
 * the email with false, and the dialog then closes.
 */
package com.zenlavo.xhome.widgets;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenlavo.xhome.R;
import com.zenlavo.xhome.activity.setting.SettingAccountActivity;
import com.zenlavo.xhome.utils.Utils;

public class ChangePasswordDialog extends Dialog {
    Context mContext;
    EditText email_edit, currentpassword_edit, newpassword_edit, confirmpassword_edit;
    ChangePasswordListener _listener;
    LinearLayout current_layout,confirm_layout,forgot_layout;
    TextView forgot_password,dialog_banner;

    /**
     * is_password tells the listener whether value is a new password (true) or an email for a
     * reset (false).
     */
    public interface ChangePasswordListener {
        void onOkButtonPressed(String value, boolean is_password);
    }

    public ChangePasswordDialog(Context context) {
        super(context);
        this.mContext = context;
    }

    public void setListener(ChangePasswordListener listener) {
        this._listener = listener;
    }

    public void showDialog() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCancelable(true);
        setContentView(R.layout.dialog_change_password);
        findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stage one runs only when a stored password exists, because showDialog hides this
                // layout otherwise.
                if(current_layout.getVisibility()==View.VISIBLE){
                    String current_password=currentpassword_edit.getText().toString();
                    if (current_password.isEmpty()) {
                        Utils.showAlert(mContext, "Warning",
                                "Make sure you complete all of the fields.\n" +
                                        "Current Password is missing.");
                        currentpassword_edit.requestFocus();
                        return;
                    }
                    // The typed password is hashed together with the stored value from the
                    // account_info preferences, and the result must reproduce that stored value
                    // exactly.
                    SharedPreferences mPreferences = mContext.getSharedPreferences("account_info", Context.MODE_PRIVATE);
                    String password=mPreferences.getString("password","");
                    if(!SettingAccountActivity.hashPassword(current_password, password).equals(password))
                    {
                        Utils.showAlert(mContext, "Warning",
                                "Current Password is not correct.");
                        currentpassword_edit.requestFocus();
                        return;
                    }
                    // Success only swaps the layouts; nothing is sent until the new password is
                    // confirmed on the next OK press.
                    current_layout.setVisibility(View.GONE);
                    confirm_layout.setVisibility(View.VISIBLE);
                    dialog_banner.setText("Change Password");
                }else if(confirm_layout.getVisibility()==View.VISIBLE){
                    String password = newpassword_edit.getText().toString();
                    String confirm = confirmpassword_edit.getText().toString();
                    if (password.isEmpty()) {
                        Utils.showAlert(mContext, "Warning",
                                "Make sure you complete all of the fields.\n" +
                                        "New Password is missing.");
                        newpassword_edit.requestFocus();
                        return;
                    }
                    if (confirm.isEmpty()) {
                        Utils.showAlert(mContext, "Warning",
                                "Make sure you complete all of the fields.\n" +
                                        "Confirm Password is missing.");
                        confirmpassword_edit.requestFocus();
                        return;
                    }
                    if(!password.equals(confirm)){
                        Utils.showAlert(mContext, "Warning",
                                "Password doesn't match.");
                        return;
                    }
                    // The new password is passed on exactly as typed.
                    _listener.onOkButtonPressed(password, true);
                    dismiss();
                }
                else
                {
                    // Stage three runs only when both other layouts are hidden, which is the state
                    // the forgot link produces from the verify stage.
                    String email = email_edit.getText().toString();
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
                    _listener.onOkButtonPressed(email, false);
                    dismiss();
                }
            }
        });
        forgot_password=findViewById(R.id.forgot_password);
        // Hides only the verify layout. confirm_layout keeps its visibility, so if the
        // new-password stage is showing, OK still runs stage two.
        forgot_password.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog_banner.setText("Forgot Password");
                current_layout.setVisibility(View.GONE);
                forgot_layout.setVisibility(View.VISIBLE);
            }
        });

        // These lookups come after the listeners are attached but before show(), so every field is
        // set before any click can arrive.
        dialog_banner=findViewById(R.id.dialog_banner);
        currentpassword_edit = findViewById(R.id.currentpassword_edit);
        newpassword_edit = findViewById(R.id.newpassword_edit);
        confirmpassword_edit=findViewById(R.id.confirmpassword_edit);
        email_edit=findViewById(R.id.email_edit);
        current_layout=findViewById(R.id.current_layout);
        confirm_layout=findViewById(R.id.confirm_layout);
        forgot_layout=findViewById(R.id.forgot_layout);

        // Exactly one of the current and confirm layouts starts visible, and the forgot layout
        // starts hidden, which selects stage one or stage two.
        forgot_layout.setVisibility(View.GONE);
        // With no stored password there is none to check, so the dialog opens on the new password.
        if (mContext.getSharedPreferences("account_info", Context.MODE_PRIVATE).getString("password", "").isEmpty()) {
            current_layout.setVisibility(View.GONE);
            dialog_banner.setText("Change Password");
        } else
            confirm_layout.setVisibility(View.GONE);
        show();
    }
}
