/*
 * Robolectric tests that drive the account, router and system settings screens against a
 * GatewayStub started fresh for each test. Each check looks at the app side (views, dialogs,
 * toasts, SharedPreferences, started intents) and at the gateway side, read back over HTTP by
 * get(). The router and system tests reach their screens through settings() and cell(), while
 * dialogs are filled through tap() and ok(). Global's static fields outlive a single test, so
 * setUp resets the Wi-Fi mode and tearDown ends the tunnel agent before the stub stops.
 */
package com.zenlavo.xhome.settings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.zenlavo.xhome.Gw;
import com.zenlavo.xhome.R;
import com.zenlavo.xhome.activity.MainActivity;
import com.zenlavo.xhome.activity.gateway.GatewayHomeActivity;
import com.zenlavo.xhome.activity.mainview.SettingActivity;
import com.zenlavo.xhome.activity.router.WIfiModeActivity;
import com.zenlavo.xhome.activity.router.WifiSettingActivity;
import com.zenlavo.xhome.activity.setting.SettingAccountActivity;
import com.zenlavo.xhome.activity.setting.SettingRouterActivity;
import com.zenlavo.xhome.activity.setting.SettingSystemActivity;
import com.zenlavo.xhome.utils.Global;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.Base64;
import java.util.Scanner;

import stubs.gateway.GatewayStub;

/** Jobs 29-31: the settings grid's account, router and system screens, through the tunnel. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    GatewayStub gateway;

    @Before
    public void setUp() throws Exception {
        // Kept in a field so tearDown can stop it and get() can address it.
        gateway = Gw.start();
        // A static field survives between tests, so -1 keeps the Wi-Fi mode tests from seeing a
        // leftover 2 before the screen has read the router's mode.
        Global.router_wifi_mode = -1;
    }

    @After
    public void tearDown() {
        // The tunnel ends first, so its lost-session callback cannot reconnect during the next test.
        if (Global.agent != null)
            Global.agent.P2PTunnelAgentDeInitialize();
        // Runs after the tunnel teardown, so the stub is still answering while the agent shuts
        // down.
        gateway.stop();
    }

    /** Job 29 (and gap 1): mobile, e-mail, a first password with none stored (kept hashed), then logout. */
    @Test
    public void accountChangesMobileEmailFirstPasswordAndLogsOut() throws Exception {
        // Cell 0 of the settings grid is the account screen, as cell() asserts from the started
        // intent's class.
        SettingAccountActivity account = cell(settings(), 0, SettingAccountActivity.class);
        ok(tap(account, R.id.mobile_layout), R.id.mobile_edit, "0912345678");
        ok(tap(account, R.id.email_layout), R.id.email_edit, "me@example.com");
        // With no password stored, the dialog is completed with only the new and confirm fields,
        // and no current password is typed.
        ok(tap(account, R.id.password_layout), R.id.newpassword_edit, "s3cret", R.id.confirmpassword_edit, "s3cret");
        SharedPreferences info = account.getSharedPreferences("account_info", 0);
        assertEquals("0912345678", info.getString("mobile_number", ""));
        assertEquals("me@example.com", ((TextView) account.findViewById(R.id.email_text)).getText().toString());
        // The stored value must differ from the plain text. Only containment is checked, so any
        // hashed form passes.
        assertFalse(info.getString("password", "").contains("s3cret"));
        // A second pass through the dialog with the new password as the current one: a visible
        // confirm_layout is read as that password being accepted.
        ok(tap(account, R.id.password_layout), R.id.currentpassword_edit, "s3cret");
        assertEquals(View.VISIBLE, ShadowDialog.getLatestDialog().findViewById(R.id.confirm_layout).getVisibility());

        account.findViewById(R.id.logout_btn).performClick();
        // Logout must start the gateway home screen and finish this one, which the next assertion
        // checks.
        assertEquals(GatewayHomeActivity.class.getName(), shadowOf(account).getNextStartedActivity().getComponent().getClassName());
        assertTrue(account.isFinishing());
    }

    /**
     * A password kept in plain text by an older version is hashed when the screen opens. A wrong
     * current password, then a confirm that differs from the new password, are refused.
     */
    @Test
    public void passwordChangeNeedsCurrentPasswordAndMatchingConfirm() {
        // Seeded before the screen is built, because the hashing of a plain-text password is
        // expected to happen when the screen opens.
        SharedPreferences info = RuntimeEnvironment.getApplication().getSharedPreferences("account_info", 0);
        info.edit().putString("password", "old1").commit();
        SettingAccountActivity account = Gw.open(SettingAccountActivity.class, new Intent());
        // The already-hashed value is captured so the test can later prove a refused change left
        // it untouched.
        String old = info.getString("password", "");
        assertFalse(old.contains("old1"));
        Dialog d = tap(account, R.id.password_layout);
        // The same dialog object d is reused after each refusal, so the dialog stays usable after
        // an alert.
        ok(d, R.id.currentpassword_edit, "wrong");
        assertEquals("Current Password is not correct.", alert());
        ok(d, R.id.currentpassword_edit, "old1");
        ok(d, R.id.newpassword_edit, "new1", R.id.confirmpassword_edit, "new2");
        assertEquals("Password doesn't match.", alert());
        assertEquals(old, info.getString("password", ""));
        // Only the confirm field is retyped; the new-password field still holds "new1" from the
        // refused attempt.
        ok(d, R.id.confirmpassword_edit, "new1");
        assertFalse(info.getString("password", "").contains("new1"));
        ok(tap(account, R.id.password_layout), R.id.currentpassword_edit, "new1");
        assertEquals(View.VISIBLE, ShadowDialog.getLatestDialog().findViewById(R.id.confirm_layout).getVisibility());
    }

    @Test
    public void invalidEmailIsRefused() {
        SettingAccountActivity account = Gw.open(SettingAccountActivity.class, new Intent());
        ok(tap(account, R.id.email_layout), R.id.email_edit, "me@");
        // endsWith pins only the end of the alert text, leaving any prefix free.
        assertTrue(alert().endsWith("E-mail is not Valid."));
        // An empty default shows the refused address was never stored.
        assertEquals("", account.getSharedPreferences("account_info", 0).getString("email", ""));
    }

    /**
     * Gap 2: forgot password mails a new password, never the stored one, to the address typed; the
     * mailed password is then the current one.
     */
    @Test
    public void forgotPasswordMailsTheTypedAddress() {
        SettingAccountActivity account = Gw.open(SettingAccountActivity.class, new Intent());
        // A known password is stored first, so the mail text can be shown not to carry it.
        ok(tap(account, R.id.password_layout), R.id.newpassword_edit, "pw#1", R.id.confirmpassword_edit, "pw#1");
        Dialog d = tap(account, R.id.password_layout);
        d.findViewById(R.id.forgot_password).performClick();
        ok(d, R.id.email_edit, "me@example.com");
        // The started intent wraps the actual send intent in EXTRA_INTENT, which is unwrapped
        // here.
        Intent mail = shadowOf(account).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{"me@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        String text = mail.getStringExtra(Intent.EXTRA_TEXT);
        assertFalse(text.contains("pw#1"));
        // The mailed password is everything after the first "---." marker: for a text ending
        // "---.ab12", indexOf points at the marker, and +4 skips its four characters, leaving
        // "ab12".
        ok(tap(account, R.id.password_layout), R.id.currentpassword_edit, text.substring(text.indexOf("---.") + 4));
        assertEquals(View.VISIBLE, ShadowDialog.getLatestDialog().findViewById(R.id.confirm_layout).getVisibility());
    }

    /** Gap 3 (job 6): the auto-login box saves the current gateway, and the next start connects to it. */
    @Test
    public void autoLoginBoxMakesNextStartConnect() throws Exception {
        SettingAccountActivity account = cell(settings(), 0, SettingAccountActivity.class);
        // performClick toggles the box, checking it on this fresh screen.
        account.findViewById(R.id.autolog_check).performClick();
        // Cleared so that the uid and password assertions can only pass if the new start rebuilt
        // the gateway from the saved auto-login choice.
        Global.current_gateway = null;
        // setup() runs the create, start and resume steps, which begin the start-up connect.
        GatewayHomeActivity home = Robolectric.buildActivity(GatewayHomeActivity.class).setup().get();
        Gw.until(() -> {
            Intent next = shadowOf(home).getNextStartedActivity();
            // Connecting is asynchronous; the condition is met only once home has started
            // MainActivity.
            return next != null && next.getComponent().getClassName().equals(MainActivity.class.getName());
        });
        assertEquals(Gw.TUNNEL_UID, Global.current_gateway.gateway_uid);
        assertEquals(Gw.PASSWORD, Global.current_gateway.user_password);
        // A freshly opened account screen shows the box still checked, so the choice was
        // persisted, not only held in the view.
        assertTrue(((CheckBox) Gw.open(SettingAccountActivity.class, new Intent()).findViewById(R.id.autolog_check)).isChecked());
    }

    /** Job 30: Wi-Fi settings are read from the router and written after the confirm dialog. */
    @Test
    public void wifiSettingsReadAndWritten() throws Exception {
        // Grid cell 1 opens the router screen, and that screen's own grid cell 0 opens Wi-Fi
        // settings.
        SettingRouterActivity router = cell(settings(), 1, SettingRouterActivity.class);
        WifiSettingActivity wifi = cell(router, 0, WifiSettingActivity.class);
        final EditText name24 = wifi.findViewById(R.id.edit_name_24);
        // The field is filled only after the router's reply arrives, so the check waits for it.
        Gw.until(() -> name24.getText().toString().equals("XHome-2G"));
        assertEquals("home58pass", ((EditText) wifi.findViewById(R.id.edit_pwd_5)).getText().toString());
        name24.setText("Attic net");
        wifi.findViewById(R.id.save_btn).performClick();
        // Saving asks for confirmation first; only the dialog's OK sends the write.
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_btn).performClick();
        // The router's own Wi-Fi report must carry the new 2.4 GHz name.
        Gw.until(() -> get("/goform/AppGetAllWifi").contains("\"g24ssid\":\"Attic net\""));
        // Advances the main looper's clock by two seconds so delayed tasks posted after saving run
        // before isFinishing is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(wifi.isFinishing());
    }

    /** Job 30: the Wi-Fi mode is read (2 = standard) and set after the confirm dialog. */
    @Test
    public void wifiModeReadAndSetAfterConfirm() throws Exception {
        WIfiModeActivity mode = cell(cell(settings(), 1, SettingRouterActivity.class), 1, WIfiModeActivity.class);
        Gw.until(() -> Global.router_wifi_mode == 2);
        // The btn_4 row asks for the mode the router then reports as value 3.
        mode.findViewById(R.id.btn_4).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_btn).performClick();
        Gw.until(() -> get("/goform/AppWifiControl?type=get").contains("\"value\":\"3\""));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(mode.isFinishing());
    }

    /**
     * Cancelling the confirm dialog sends nothing, keeps the screen open on the router's mode
     * (standard), and the same row asks again.
     */
    @Test
    public void cancelledConfirmChangesNothing() throws Exception {
        Gw.login(Gw.TUNNEL_UID);
        // Opened directly rather than through the grid, after the same login.
        WIfiModeActivity mode = Gw.open(WIfiModeActivity.class, new Intent());
        Gw.until(() -> Global.router_wifi_mode == 2);
        mode.findViewById(R.id.btn_4).performClick();
        Dialog cancelled = ShadowDialog.getLatestDialog();
        cancelled.findViewById(R.id.cancel_btn).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(mode.isFinishing());
        // The router still reports mode 2, so cancelling sent no change.
        assertTrue(get("/goform/AppWifiControl?type=get").contains("\"value\":\"2\""));
        ImageView standard = mode.findViewById(R.id.img_1);
        // The standard row's icon keeps the navy SRC_ATOP tint that marks the selected mode.
        assertEquals(new PorterDuffColorFilter(mode.getResources().getColor(R.color.navy), PorterDuff.Mode.SRC_ATOP), standard.getColorFilter());
        mode.findViewById(R.id.btn_4).performClick();
        // A new dialog is shown, not the cancelled one, so cancelling leaves the row able to ask
        // again.
        assertTrue(ShadowDialog.getLatestDialog() != cancelled && ShadowDialog.getLatestDialog().isShowing());
    }

    /** Job 31: version, then NTP server, sync time and time zone read from the gateway and saved. */
    @Test
    public void systemTimeSettingsReadAndSaved() throws Exception {
        SettingActivity grid = settings();
        get("/network.cgi?setntpserver=uk.pool.ntp.org");
        SettingSystemActivity system = cell(grid, 2, SettingSystemActivity.class);
        assertEquals("XH-GW 2.1.7", ((TextView) system.findViewById(R.id.version_text)).getText().toString());
        final Spinner server = system.findViewById(R.id.server_spinner);
        Gw.until(() -> "United Kingdom".equals(server.getSelectedItem()));
        // The sync-time items are Integers, so the boxed 12 is compared through equals.
        assertEquals(12, ((Spinner) system.findViewById(R.id.synctime_spinner)).getSelectedItem());
        assertEquals("(GMT+01:00) Germany", ((Spinner) system.findViewById(R.id.timezone_spinner)).getSelectedItem());

        // Positions are stored differently per spinner: server position 5 is saved as a host name,
        // sync-time position 5 as 6, and time-zone position 30 as 31, as the reads below expect.
        server.setSelection(5);
        ((Spinner) system.findViewById(R.id.synctime_spinner)).setSelection(5);
        ((Spinner) system.findViewById(R.id.timezone_spinner)).setSelection(30);
        system.findViewById(R.id.save_btn).performClick();
        Gw.until(() -> "Time settings saved.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("tock.stdtime.gov.tw<br>", get("/network.cgi?getntpserver"));
        assertEquals("6<br>", get("/network.cgi?getntpsynctime"));
        assertEquals("31<br>", get("/network.cgi?gettimezone"));
    }

    /** Job 31: back up, change, restore (the change is gone), reboot, each after its dialog's OK. */
    @Test
    public void systemBackupRestoreAndReboot() throws Exception {
        SettingSystemActivity system = cell(settings(), 2, SettingSystemActivity.class);
        confirm(system, R.id.backup_btn, "Settings backed up.");
        get("/network.cgi?jsonsetall=%7B%22rooms%22%3A%5B%7B%22title%22%3A%22Attic%22%7D%5D%7D");
        assertTrue(get("/network.cgi?jsongetall").contains("Attic"));
        confirm(system, R.id.restore_btn, "Settings restored.");
        // Restore brings back the state saved by the backup, so the later change is gone.
        assertFalse(get("/network.cgi?jsongetall").contains("Attic"));
        confirm(system, R.id.reboot_btn, "The gateway is rebooting.");
    }

    /** Logs in through the tunnel and opens the drawer's settings grid. */
    private static SettingActivity settings() throws Exception {
        Gw.login(Gw.TUNNEL_UID);
        return Gw.open(SettingActivity.class, new Intent());
    }

    /** Taps a cell of a settings grid and opens the screen it starts. */
    private static <T extends Activity> T cell(Activity grid, int position, Class<T> type) {
        GridView list = grid.findViewById(R.id.setting_list);
        // getView builds the cell view passed as the clicked view, and the position is also used
        // as the row id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        Intent next = shadowOf(grid).getNextStartedActivity();
        // Fails the test early if the cell started a different screen.
        assertEquals(type.getName(), next.getComponent().getClassName());
        // The grid's intent is passed on, so any extras it carries reach the opened screen.
        return Gw.open(type, next);
    }

    /**
     * Returns the latest dialog, so the tapped view is expected to show one; otherwise an older
     * dialog comes back.
     */
    private static Dialog tap(Activity activity, int id) {
        activity.findViewById(id).performClick();
        return ShadowDialog.getLatestDialog();
    }

    /** Types text into the dialog's fields (id, text, ...) and taps OK. */
    private static void ok(Dialog d, Object... fields) {
        // fields must alternate Integer view id and String text, so its length is even; with no
        // fields, the loop is skipped and only OK is tapped, as confirm() uses.
        for (int i = 0; i < fields.length; i += 2)
            ((EditText) d.findViewById((Integer) fields[i])).setText((String) fields[i + 1]);
        d.findViewById(R.id.ok_btn).performClick();
    }

    private static String alert() {
        // Reads the message of the most recent AlertDialog, where refusals are reported.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static void confirm(Activity activity, int button, String toast) throws Exception {
        ok(tap(activity, button));
        // The action runs in the background; the check passes once the expected toast text is the
        // latest one.
        Gw.until(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Reads the gateway's state over HTTP, as the seeded user. */
    private String get(String path) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://" + Gw.host(gateway) + path).openConnection();
        // Basic auth: "user:password" is Base64-encoded into the header value.
        c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString((Gw.USER + ":" + Gw.PASSWORD).getBytes()));
        try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            // The \A delimiter makes the whole body one token; an empty body has no token and
            // yields "".
            return s.hasNext() ? s.next() : "";
        }
    }
}
