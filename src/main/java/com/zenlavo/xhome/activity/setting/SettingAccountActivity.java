/*
 * Runs the account settings screen, which keeps the mobile number, email and a hashed password in
 * the "account_info" preferences and the auto-login flag in "system_setting". onCreate finds the
 * views, attaches one click handler for the rows and the logout button, then loads the stored
 * values, first rehashing a password that lacks the "pbkdf2:" prefix. Tapping a row opens a dialog
 * whose listener writes the new value through the shared editor and updates the matching row text.
 * A password reset creates a random password, stores its hash and passes the plain one to a mail
 * chooser.
 */
package com.zenlavo.xhome.activity.setting;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenlavo.xhome.R;
import com.zenlavo.xhome.activity.gateway.GatewayHomeActivity;
import com.zenlavo.xhome.utils.Global;
import com.zenlavo.xhome.widgets.ChangeEmailDialog;
import com.zenlavo.xhome.widgets.ChangeMobileDialog;
import com.zenlavo.xhome.widgets.ChangePasswordDialog;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Acts as the click listener for all four rows and the logout button, so onClick tells them apart
 * by view id.
 */
public class SettingAccountActivity extends AppCompatActivity implements View.OnClickListener {

    TextView xunisonid_text, mobile_text, email_text, password_text;
    LinearLayout xunisonid_layout, mobile_layout, email_layout, password_layout;
    CheckBox autolog_check;
    Button logout_btn;

    /**
     * One editor on "account_info" is shared by setupData and the three dialog listeners, and each
     * write is followed by commit, which saves synchronously.
     */
    SharedPreferences sp;
    SharedPreferences.Editor ed;
    ChangeMobileDialog mobileDialog;
    ChangeEmailDialog emailDialog;
    ChangePasswordDialog passwordDialog;
    ChangeMobileListener mobile_listener;
    ChangeEmailListener email_listener;
    ChangePasswordListener password_listener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_account);

        sp = getSharedPreferences("account_info", Context.MODE_PRIVATE);
        ed = sp.edit();

        // bindViews must run first because both later steps use the views it finds.
        bindViews();
        initListeners();
        // setupData runs after the checked-change listener is attached, so if the restored
        // auto-login value differs from the box's current state, setChecked fires that listener
        // and the gateway fields are written again.
        setupData();
    }

    private void bindViews(){
        xunisonid_text = findViewById(R.id.xunisonid_text);
        mobile_text = findViewById(R.id.mobile_text);
        email_text = findViewById(R.id.email_text);
        password_text = findViewById(R.id.password_text);
        xunisonid_layout = findViewById(R.id.xunisonid_layout);
        mobile_layout = findViewById(R.id.mobile_layout);
        email_layout = findViewById(R.id.email_layout);
        password_layout = findViewById(R.id.password_layout);
        autolog_check = findViewById(R.id.autolog_check);
        logout_btn = findViewById(R.id.logout_btn);
    }

    private void initListeners(){

        mobile_listener = new ChangeMobileListener();
        email_listener = new ChangeEmailListener();
        password_listener = new ChangePasswordListener();

        xunisonid_layout.setOnClickListener(this);
        mobile_layout.setOnClickListener(this);
        email_layout.setOnClickListener(this);
        password_layout.setOnClickListener(this);
        logout_btn.setOnClickListener(this);
        // The launcher reads these to connect the current gateway at the next start.
        autolog_check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Reads Global.current_gateway on every toggle, so it has to be set whenever the
                // box changes; the flag and the four gateway fields go out in a single commit.
                getSharedPreferences("system_setting", Context.MODE_PRIVATE).edit().putBoolean("auto_login", isChecked)
                        .putString("gateway_name", Global.current_gateway.gateway_name)
                        .putString("gateway_uid", Global.current_gateway.gateway_uid)
                        .putString("user_id", Global.current_gateway.user_id)
                        .putString("user_password", Global.current_gateway.user_password).commit();
            }
        });
    }

    private void setupData(){
        // A password that an older version kept in plain text is replaced by its hash.
        String stored = sp.getString("password", "");
        // An empty value means no password is stored and is skipped, and values that already carry
        // the prefix are left as they are; otherwise "secret" becomes "pbkdf2:<salt>:<hex>", and
        // passing "" as stored makes hashPassword draw a fresh salt.
        if (!stored.isEmpty() && !stored.startsWith("pbkdf2:"))
            ed.putString("password", hashPassword(stored, "")).commit();
        mobile_text.setText(sp.getString("mobile_number", ""));
        email_text.setText(sp.getString("email", ""));
        password_text.setText(sp.getString("password", ""));
        autolog_check.setChecked(getSharedPreferences("system_setting", Context.MODE_PRIVATE).getBoolean("auto_login", false));
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            // The id row is clickable but has no action.
            case R.id.xunisonid_layout:
                break;
            case R.id.mobile_layout:
                changeMobile();
                break;
            case R.id.email_layout:
                changeEmail();
                break;
            case R.id.password_layout:
                changePassword();
                break;
            case R.id.logout_btn:
                SharedPreferences sp = getSharedPreferences("system_setting", Context.MODE_PRIVATE);
                SharedPreferences.Editor ed = sp.edit();
                // Only the auto-login flag is cleared; the gateway fields saved by the checkbox
                // stay in "system_setting".
                ed.putBoolean("auto_login", false);
                ed.commit();
                Intent home_intent = new Intent(this, GatewayHomeActivity.class);
                // CLEAR_TOP brings an existing GatewayHomeActivity to the front and closes the
                // activities above it, and finish() then removes this screen as well.
                home_intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(home_intent);
                overridePendingTransition(R.anim.slide_in1, R.anim.slide_out1);
                finish();
                break;
        }
    }

    private void changeMobile(){
        // A new dialog is built on each tap, and the shared listener is set after showDialog
        // returns.
        mobileDialog  = new ChangeMobileDialog(this);
        mobileDialog.showDialog();
        mobileDialog.setListener(mobile_listener);
    }

    private void changeEmail(){
        emailDialog = new ChangeEmailDialog(this);
        emailDialog.showDialog();
        emailDialog.setListener(email_listener);
    }

    private void changePassword(){
        passwordDialog = new ChangePasswordDialog(this);
        passwordDialog.showDialog();
        passwordDialog.setListener(password_listener);
    }

    class ChangeMobileListener implements ChangeMobileDialog.ChangeMobileListener{

        @Override
        public void onOkButtonPressed(String mobile_number) {
            ed.putString("mobile_number", mobile_number);
            ed.commit();
            mobile_text.setText(mobile_number);
        }
    }

    class ChangeEmailListener implements ChangeEmailDialog.ChangeEmailListener{
        @Override
        public void onOkButtonPressed(String email) {
            ed.putString("email", email);
            ed.commit();
            email_text.setText(email);
        }
    }

//    Listen the change password results.
    class ChangePasswordListener implements ChangePasswordDialog.ChangePasswordListener{
           @Override
        public void onOkButtonPressed(String value, boolean is_password) {
            // is_password true means value is the new password; false means value is an email
            // address for a reset.
            if(is_password) {
                ed.putString("password", hashPassword(value, ""));
                ed.commit();
                password_text.setText(value);
            }else{
                // Only a hash of the password is stored, so a new random one replaces it and is
                // mailed to the address typed, to be changed after.
                String new_password = new BigInteger(64, new SecureRandom()).toString(36);
                ed.putString("password", hashPassword(new_password, ""));
                // The hash is committed before the mail is handed off, so the old password is
                // already replaced even if no mail app opens.
                ed.commit();
                sendEmail(value, new_password);
            }
        }
    }

    /**
     * The account password is kept as "pbkdf2:salt:hash", a salted PBKDF2 hash. The salt is the one
     * in stored, or a new one when stored holds none, so hashPassword(typed, stored) equals stored
     * only for the right password.
     */
    public static String hashPassword(String password, String stored) {
        // For stored "pbkdf2:ab12:ff00" the split gives three parts and the salt "ab12" is reused;
        // "" splits into one empty part, so a fresh 64-bit salt of up to 16 hex digits is drawn.
        String[] parts = stored.split(":");
        String salt = parts.length == 3 && parts[0].equals("pbkdf2") ? parts[1] : new BigInteger(64, new SecureRandom()).toString(16);
        try {
            // 10000 iterations and a 160-bit key give a 20-byte result, the same length as one
            // SHA-1 output.
            byte[] hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
                    .generateSecret(new PBEKeySpec(password.toCharArray(), salt.getBytes(), 10000, 160)).getEncoded();
            // The signum 1 reads the bytes as unsigned, and toString(16) drops leading zeros, so
            // the hex part can be shorter than 40 digits; comparisons still match because both
            // sides come from this same formatting.
            return "pbkdf2:" + salt + ":" + new BigInteger(1, hash).toString(16);
        } catch (GeneralSecurityException e) {
            // Wraps the checked exception so callers don't have to handle it.
            throw new IllegalStateException(e);
        }
    }

//  email a new password to the address typed.
    protected void sendEmail(String email, String new_password) {
        String[] TO = {email};
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        // A wildcard MIME type lets the chooser list any app that accepts ACTION_SEND, not only
        // mail apps.
        emailIntent.setType("*/*");
        // EXTRA_EMAIL takes an array of recipient addresses, here just the one typed.
        emailIntent.putExtra(Intent.EXTRA_EMAIL, TO);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "SmartHome Gateway");
        emailIntent.putExtra(Intent.EXTRA_TEXT, "Here is your new password  ---." + new_password);

        try {
            startActivity(Intent.createChooser(emailIntent, "Send mail..."));
        }
        catch (ActivityNotFoundException ex) {
            // When no app can handle the intent, only the stack trace is printed and the user gets
            // no message.
            ex.printStackTrace();
        }
    }
}
