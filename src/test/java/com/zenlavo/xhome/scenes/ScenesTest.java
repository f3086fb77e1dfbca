/*
 * Robolectric tests drive the scene and intelligent-scene screens against a gateway stub that
 * setUp starts fresh for each test, and then check the gateway's stored JSON and the Global lists.
 * A test usually seeds the gateway with network.cgi jsonsetall before Gw.login, so the login loads
 * that data. It then opens a screen from the scenes menu, chains into the next screen with next()
 * or addDevice(), and drives views, dialogs and ok(). Each result is read back over HTTP through
 * config(), scene() or device(), and matched with find() and comp(). Gw.until waits for the
 * asynchronous saves and reloads before each assertion.
 */
package com.zenlavo.xhome.scenes;

import static com.zenlavo.xhome.Gw.dialog;
import static com.zenlavo.xhome.Gw.ok;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.zenlavo.xhome.Gw;
import com.zenlavo.xhome.R;
import com.zenlavo.xhome.activity.common.DeviceCategoryActivity;
import com.zenlavo.xhome.activity.common.SelectDeviceActivity;
import com.zenlavo.xhome.activity.intelligentscene.IntelligentSceneDetailActivity;
import com.zenlavo.xhome.activity.intelligentscene.IntelligentSceneViewActivity;
import com.zenlavo.xhome.activity.mainview.SelectSceneActivity;
import com.zenlavo.xhome.activity.scene.SceneCreateActivity;
import com.zenlavo.xhome.activity.scene.SceneDetailActivity;
import com.zenlavo.xhome.activity.scene.SceneViewActivity;
import com.zenlavo.xhome.models.DeviceModel;
import com.zenlavo.xhome.models.IntelligentSceneModel;
import com.zenlavo.xhome.models.SceneModel;
import com.zenlavo.xhome.models.ScheduleModel;
import com.zenlavo.xhome.models.TargetModel;
import com.zenlavo.xhome.services.DeviceEventsService;
import com.zenlavo.xhome.utils.Global;
import com.zenlavo.xhome.widgets.SimpleDialog;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stubs.gateway.GatewayStub;

/** Jobs 22-25: scenes and intelligent scenes, from the drawer's scenes entry. */
@RunWith(RobolectricTestRunner.class)
public class ScenesTest {
    /**
     * Door-sensor trigger for interface 1, device 4, channel 1, firing when sensorvalue is not
     * equal to threshold 0.
     */
    static final String TRIGGER_DOOR = "{\"op\":\"!=\",\"duration\":0,\"threshold\":0,\"dataunit\":0,\"field\":\"sensorvalue\",\"target\":{\"ch\":1,\"dev\":4,\"if\":1}}";
    /**
     * Two comps on channel 1: device 2 at 255 and device 3 at 50. Later tests treat device 2 as
     * the switch and device 3 as the dimmer.
     */
    static final String COMPS = "[{\"target\":{\"ch\":1,\"dev\":2,\"if\":1},\"value\":255},{\"target\":{\"ch\":1,\"dev\":3,\"if\":1},\"value\":50}]";
    /**
     * The Guard macro, disabled, with one trigger and COMPS as its scene. It is spliced into seed
     * JSON as a single object.
     */
    static final String GUARD = "{\"title\":\"Guard\",\"enabled\":0,\"duration\":0,\"triggers\":[" + TRIGGER_DOOR + "],\"scene\":{\"title\":\"\",\"comps\":" + COMPS + "}}";
    /**
     * Guard's two schedules. The mix one names its macro by title and is enabled. The date one
     * embeds the whole GUARD object and is disabled. Both use weekday bits 2, from 08:00 to 09:00.
     */
    static final String GUARD_SCHEDULES = "[{\"title\":\"!@_mix_Guard\",\"weekdays\":2,\"start_hour\":8,\"start_minute\":0,\"end_hour\":9,\"end_minute\":0,\"repeat_type\":2,\"enabled\":1,\"macro\":\"Guard\"},"
            + "{\"title\":\"!@_date_Guard\",\"weekdays\":2,\"start_hour\":8,\"start_minute\":0,\"end_hour\":9,\"end_minute\":0,\"repeat_type\":2,\"enabled\":0,\"macro\":" + GUARD + "}]";

    /**
     * Replaced in each setUp, so no test sees another's gateway data.
     */
    GatewayStub gateway;
    /**
     * Held only so tearDown can unsubscribe it.
     */
    DeviceEventsService events;

    @Before
    public void setUp() throws Exception {
        // The gateway must run before the service binds, since the events service is bound to the
        // stub's session.
        gateway = Gw.start();
        events = Gw.bindEvents();
    }

    @After
    public void tearDown() {
        // A screen left open keeps the service polling; it must not reload Global in later tests.
        events.unsubscribeEvents();
        // Unsubscribing happens first, so no poll reaches a gateway that has already stopped.
        gateway.stop();
    }

    /** Job 22: a tap on a tile performs the scene on the gateway; a long press deletes it. */
    @Test
    public void sceneGridPerformsAndDeletes() throws Exception {
        // Seeded before login so the login loads Movie into Global.sceneList. Device 3 is the only
        // comp, at value 10.
        net("jsonsetall", "{\"scenes\":[{\"title\":\"Movie\",\"icon_name\":\"Night\",\"comps\":[{\"target\":{\"ch\":1,\"dev\":3,\"if\":1},\"value\":10}]}]}");
        Gw.login(Gw.host(gateway));
        SceneViewActivity view = menu(0, SceneViewActivity.class).get();
        AdapterView<?> grid = view.findViewById(R.id.scene_list);
        // One scene gives two tiles, because the grid always ends with an extra tile that tile()
        // skips as non-scene.
        assertEquals(2, grid.getCount());
        grid.performItemClick(null, 0, 0);
        Gw.until(() -> "Movie Scene is Activate Now.".equals(ShadowToast.getTextOfLatestToast()));
        // Performing the scene must have set device 3's basicvalue to the comp's value 10 on the
        // gateway.
        assertEquals(10, device(3).getInt("basicvalue"));

        // The long press only opens a confirm dialog, and ok() accepts it.
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, 0, 0);
        ok();
        Gw.until(() -> grid.getCount() == 1);
        // The delete must reach both the gateway's scenes array and the local Global.sceneList.
        assertEquals(0, config().getJSONArray("scenes").length());
        assertFalse(Global.sceneList.containsKey("Movie"));
    }

    /** Gap 3: a scene tile drawn on the recycled "Add New" tile has its activate (edit) button again. */
    @Test
    public void recycledTileShowsActivateButton() throws Exception {
        net("jsonsetall", "{\"scenes\":[{\"title\":\"Movie\",\"icon_name\":\"Night\",\"comps\":[]}]}");
        Gw.login(Gw.host(gateway));
        SceneViewActivity view = menu(0, SceneViewActivity.class).get();
        AdapterView<?> grid = view.findViewById(R.id.scene_list);
        // Position 1 is the extra last tile, which hides the activate button. That view is then
        // reused below.
        View tile = grid.getAdapter().getView(1, null, grid);
        assertEquals(View.GONE, tile.findViewById(R.id.btn_activate).getVisibility());
        // Passing the Add tile as convertView for scene 0 checks that the adapter shows the button
        // again instead of keeping GONE.
        tile = grid.getAdapter().getView(0, tile, grid);
        assertEquals(View.VISIBLE, tile.findViewById(R.id.btn_activate).getVisibility());
        tile.findViewById(R.id.btn_activate).performClick();
        assertEquals(SceneDetailActivity.class.getName(), shadowOf(view).getNextStartedActivity().getComponent().getClassName());
    }

    /** Job 23: create a scene, add devices, change a value, remove a device; all on the gateway. */
    @Test
    public void createSceneAndEditItsDevices() throws Exception {
        Gw.login(Gw.host(gateway));
        ActivityController<SceneViewActivity> view = menu(0, SceneViewActivity.class);
        AdapterView<?> grid = view.get().findViewById(R.id.scene_list);
        // The last position is the add tile, which starts SceneCreateActivity.
        grid.performItemClick(null, grid.getCount() - 1, 0);
        SceneCreateActivity create = next(view, SceneCreateActivity.class).get();
        ((EditText) create.findViewById(R.id.edit_name)).setText("Evening");
        ((AdapterView<?>) create.findViewById(R.id.category_list)).performItemClick(null, 3, 0);
        create.findViewById(R.id.btn_save).performClick();
        Gw.until(create::isFinishing);
        assertEquals("Night", scene("Evening").getString("icon_name"));

        // Saving starts the new scene's detail screen, which is built from that intent.
        ActivityController<SceneDetailActivity> detail = Robolectric.buildActivity(SceneDetailActivity.class, shadowOf(create).getNextStartedActivity()).setup();
        addDevice(detail, R.id.btn_add, 2, 3);   // Lights: the dimmer, at its value 40
        addDevice(detail, R.id.btn_add, 0, 2);   // Switch
        AdapterView<?> rows = detail.get().findViewById(R.id.device_list);
        assertEquals(2, rows.getCount());
        assertEquals(40, comp(scene("Evening"), 3).getInt("value"));

        // Tapping a row opens its value dialog. The seek bar's 75 is then saved as the comp value
        // 75.
        rows.performItemClick(null, position(rows, 3), 0);
        ((SeekBar) dialog().findViewById(R.id.seekBar)).setProgress(75);
        ok();
        // The null check is needed because the comp can be missing while the scene is being
        // rewritten.
        Gw.until(() -> comp(scene("Evening"), 3) != null && comp(scene("Evening"), 3).getInt("value") == 75);

        // Device 2's row, the switch, is long-pressed and confirmed. The gateway scene and the
        // local targetlist must both drop to one entry.
        rows.getOnItemLongClickListener().onItemLongClick(rows, null, position(rows, 2), 0);
        ok();
        Gw.until(() -> rows.getCount() == 1);
        assertEquals(1, scene("Evening").getJSONArray("comps").length());
        assertEquals(1, Global.sceneList.get("Evening").targetlist.size());
    }

    /** Job 23: a thermostat channel added to a scene keeps the value that was sent, its sensorvalue. */
    @Test
    public void thermostatTargetKeepsSentValue() throws Exception {
        net("jsonsetall", "{\"scenes\":[{\"title\":\"Evening\",\"icon_name\":\"Night\",\"comps\":[]}]}");
        Gw.login(Gw.host(gateway));
        ActivityController<SceneDetailActivity> detail = detail(menu(0, SceneViewActivity.class), "Evening");
        // Category 5, device 6, which the title says is a thermostat channel.
        addDevice(detail, R.id.btn_add, 5, 6);
        AdapterView<?> rows = detail.get().findViewById(R.id.device_list);
        TargetModel target = (TargetModel) rows.getItemAtPosition(position(rows, 6));
        // deviceList uses dotted keys like "1.3.1" with the channel last. The target's value must
        // equal that channel's sensorvalue.
        assertEquals(Global.deviceList.get("1.6." + target.ch_id).sensorvalue, target.value);
        assertEquals(target.value, comp(scene("Evening"), 6).getInt("value"));
    }

    /**
     * Job 23: scenes match by whole title. The lamp of "Evening Out" can join "Evening"; removing
     * it from "Evening", or deleting "Evening", leaves the lamp in "Evening Out" alone.
     */
    @Test
    public void sceneNamesInsideOtherNames() throws Exception {
        // Two scenes where one title begins with the other, and the lamp (device 3) is already in
        // Evening Out.
        net("jsonsetall", "{\"scenes\":[{\"title\":\"Evening Out\",\"icon_name\":\"Night\",\"comps\":[{\"target\":{\"ch\":1,\"dev\":3,\"if\":1},\"value\":10}]},"
                + "{\"title\":\"Evening\",\"icon_name\":\"Night\",\"comps\":[]}]}");
        Gw.login(Gw.host(gateway));
        ActivityController<SceneViewActivity> view = menu(0, SceneViewActivity.class);
        ActivityController<SceneDetailActivity> detail = detail(view, "Evening");
        addDevice(detail, R.id.btn_add, 2, 3);
        // scenedesc is a comma-terminated list of scene titles. Adding the lamp to Evening appends
        // "Evening," after "Evening Out,".
        assertEquals("Evening Out,Evening,", Global.deviceList.get("1.3.1").scenedesc);
        AdapterView<?> rows = detail.get().findViewById(R.id.device_list);
        rows.getOnItemLongClickListener().onItemLongClick(rows, null, position(rows, 3), 0);
        ok();
        Gw.until(() -> rows.getCount() == 0);
        // Removing from Evening must cut only the whole "Evening," entry, not the matching part of
        // "Evening Out,".
        assertEquals("Evening Out,", Global.deviceList.get("1.3.1").scenedesc);
        // The lamp is added back so that deleting the whole scene is tested on it as well.
        addDevice(detail, R.id.btn_add, 2, 3);
        // The detail screen is paused and the grid resumed, so the grid reloads before the delete.
        detail.pause();
        view.resume();
        AdapterView<?> grid = view.get().findViewById(R.id.scene_list);
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, tile(grid, "Evening"), 0);
        ok();
        Gw.until(() -> !Global.sceneList.containsKey("Evening"));
        // Deleting Evening leaves the Evening Out entry untouched.
        assertEquals("Evening Out,", Global.deviceList.get("1.3.1").scenedesc);
    }

    /** Jobs 22 and 24: either scenes screen, left before the events service connects, closes cleanly. */
    @Test
    public void screensLeftBeforeServiceConnects() throws Exception {
        Gw.login(Gw.host(gateway));
        // Menu entry 0 opens the scenes grid and entry 1 opens the intelligent-scene list.
        for (int i = 0; i < 2; i++) {
            SelectSceneActivity menu = Gw.open(SelectSceneActivity.class, null);
            ((AdapterView<?>) menu.findViewById(R.id.setting_list)).performItemClick(null, i, i);
            Intent intent = shadowOf(menu).getNextStartedActivity();
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // Each screen goes from create to destroy in one chain, with no looper idle in
            // between. It must not fail while its events service is still unconnected.
            Robolectric.buildActivity(type, intent).create().start().resume().pause().stop().destroy();
        }
    }

    /** Job 24: a macro without the schedule its kind uses (mix with triggers, else date) toggles its own flag. */
    @Test
    public void macroWithoutItsScheduleTogglesItself() throws Exception {
        // Guard (a trigger) keeps only its date schedule; Lamp (none) gets only a mix one.
        String schedules = GUARD_SCHEDULES.replace("_mix_Guard", "_mix_Lamp").replace("\"macro\":\"Guard\"", "\"macro\":\"Lamp\"");
        // Lamp has no triggers and no date schedule, and Guard has triggers and no mix schedule.
        // In both cases the toggle must fall back to the macro's own enabled flag, from 0 to 1.
        net("jsonsetall", "{\"macros\":[" + GUARD + ",{\"title\":\"Lamp\",\"enabled\":0}],\"schedules\":" + schedules + "}");
        Gw.login(Gw.host(gateway));
        AdapterView<?> rows = menu(1, IntelligentSceneViewActivity.class).get().findViewById(R.id.intelligent_scene_list);
        row(rows, "Guard").findViewById(R.id.toggle).performClick();
        Gw.until(() -> find(config().getJSONArray("macros"), "Guard").getInt("enabled") == 1);
        row(rows, "Lamp").findViewById(R.id.toggle).performClick();
        Gw.until(() -> find(config().getJSONArray("macros"), "Lamp").getInt("enabled") == 1);
    }

    /** Job 24 and gap 1: enable/disable, then delete a macro together with its schedules. */
    @Test
    public void intelligentListTogglesAndDeletesWithSchedules() throws Exception {
        // With both of Guard's schedules present, Guard uses its mix schedule and Lamp, which has
        // none, uses its own flag.
        net("jsonsetall", "{\"macros\":[" + GUARD + ",{\"title\":\"Lamp\",\"enabled\":0}],\"schedules\":" + GUARD_SCHEDULES + "}");
        Gw.login(Gw.host(gateway));
        IntelligentSceneViewActivity list = menu(1, IntelligentSceneViewActivity.class).get();
        AdapterView<?> rows = list.findViewById(R.id.intelligent_scene_list);
        assertEquals(2, rows.getCount());

        row(rows, "Lamp").findViewById(R.id.toggle).performClick();
        Gw.until(() -> find(config().getJSONArray("macros"), "Lamp").getInt("enabled") == 1);
        row(rows, "Guard").findViewById(R.id.toggle).performClick();   // has triggers: the mix schedule
        // Guard has triggers, so its toggle flips the enabled mix schedule from 1 to 0 and leaves
        // the macro's flag alone.
        Gw.until(() -> find(config().getJSONArray("schedules"), "!@_mix_Guard").getInt("enabled") == 0);

        // The delete is confirmed with ok(). It must remove the row, both local schedules, and
        // both gateway schedules, and leave Lamp as the only macro.
        row(rows, "Guard").findViewById(R.id.delete_btn).performClick();
        ok();
        Gw.until(() -> rows.getCount() == 1);
        assertTrue(Global.scheduleList.isEmpty());
        Gw.until(() -> config().getJSONArray("schedules").length() == 0);
        assertEquals(1, config().getJSONArray("macros").length());
    }

    /**
     * Job 25 and gap 2: build a macro with a trigger, a target, its duration and a schedule; the
     * gateway holds it, and after a reload its schedules point at it and it opens again.
     */
    @Test
    public void buildIntelligentSceneWithSchedules() throws Exception {
        Gw.login(Gw.host(gateway));
        ActivityController<IntelligentSceneViewActivity> list = menu(1, IntelligentSceneViewActivity.class);
        list.get().findViewById(R.id.add_btn).performClick();
        ActivityController<IntelligentSceneDetailActivity> detail = next(list, IntelligentSceneDetailActivity.class);
        IntelligentSceneDetailActivity d = detail.get();

        addDevice(detail, R.id.btn_select_device, 0, 5);   // Sensors: the temperature sensor
        Spinner ops = d.findViewById(R.id.trigger_spinner);
        ops.setSelection(1);
        // Idling delivers the spinner's selection callback before the drop-down touch.
        shadowOf(Looper.getMainLooper()).idle();
        // A bare ACTION_DOWN on drop-down row 0 must not replace selection 1.
        touch(ops.getAdapter().getDropDownView(0, null, ops), MotionEvent.ACTION_DOWN);   // scrolled over, not chosen
        d.findViewById(R.id.trigger_value).performClick();
        ((NumberPicker) dialog().findViewById(R.id.picker)).setValue(18);
        ok();
        d.findViewById(R.id.trigger_duration_layout).performClick();
        ((NumberPicker) dialog().findViewById(R.id.picker)).setValue(15);
        ok();

        addDevice(detail, R.id.btn_select_then_device, 2, 3);   // Lights: the dimmer
        ViewGroup comps = d.findViewById(R.id.then_layout);
        // The first child of then_layout is the dimmer just added, and its seek bar's 70 becomes
        // the comp value 70.
        comps.getChildAt(0).findViewById(R.id.btn_value).performClick();
        ((SeekBar) dialog().findViewById(R.id.seekBar)).setProgress(70);
        ok();
        d.findViewById(R.id.duration_layout).performClick();
        ((NumberPicker) dialog().findViewById(R.id.picker)).setValue(5);
        ((NumberPicker) dialog().findViewById(R.id.picker_unit)).setValue(1);
        ok();
        d.findViewById(R.id.btn_schedule).performClick();
        Dialog schedule = dialog();
        schedule.findViewById(R.id.monday).performClick();
        schedule.findViewById(R.id.friday).performClick();
        ((SeekBar) schedule.findViewById(R.id.seekBar_from)).setProgress(45);
        ((SeekBar) schedule.findViewById(R.id.seekBar_to)).setProgress(132);
        ok();
        assertEquals("07:30AM - 22:00PM", ((TextView) d.findViewById(R.id.text_time)).getText().toString());

        ((EditText) d.findViewById(R.id.edit_name)).setText("Cool Down");
        d.findViewById(R.id.btn_save).performClick();
        // The screen finishes at once, while the gateway writes go on asynchronously, so the wait
        // follows.
        assertTrue(d.isFinishing());
        // Saving writes one macro and two schedules, a mix one and a date one, both named after
        // the title.
        Gw.until(() -> config().getJSONArray("schedules").length() == 2 && config().getJSONArray("macros").length() == 1);
        JSONObject macro = find(config().getJSONArray("macros"), "Cool Down");
        assertEquals(300, macro.getInt("duration"));
        JSONObject trigger = macro.getJSONArray("triggers").getJSONObject(0);
        assertEquals("<", trigger.getString("op"));
        assertEquals(180, trigger.getInt("threshold"));
        assertEquals(15, trigger.getInt("duration"));
        assertEquals(5, trigger.getJSONObject("target").getInt("dev"));
        assertEquals(70, comp(macro.getJSONObject("scene"), 3).getInt("value"));
        JSONObject mix = find(config().getJSONArray("schedules"), "!@_mix_Cool Down");
        assertEquals("Cool Down", mix.getString("macro"));
        assertEquals(2 + 32, mix.getInt("weekdays"));
        assertEquals(7, mix.getInt("start_hour"));
        assertEquals(30, mix.getInt("start_minute"));
        assertEquals(22, mix.getInt("end_hour"));
        JSONObject date = find(config().getJSONArray("schedules"), "!@_date_Cool Down");
        // The date schedule is disabled and carries a full copy of the macro, including the
        // dimmer's value 70.
        assertEquals(0, date.getInt("enabled"));
        assertEquals("Cool Down", date.getJSONObject("macro").getString("title"));
        assertEquals(70, comp(date.getJSONObject("macro").getJSONObject("scene"), 3).getInt("value"));

        Gw.login(Gw.host(gateway));
        assertEquals("Cool Down", Global.scheduleList.get("!@_mix_Cool Down").intelligentScene.title);
        IntelligentSceneDetailActivity again = edit("Cool Down");
        // Reopening the macro shows its schedule row and its duration, read back from the gateway.
        assertEquals(View.VISIBLE, again.findViewById(R.id.schedule_layout).getVisibility());
        assertEquals("5 min", ((TextView) again.findViewById(R.id.text_duration)).getText().toString());
    }

    /**
     * Job 25, gap 2 and the removal rule: editing drops a trigger and a target (dimmer and switch
     * share channel 1) and renames; the gateway and the local schedules follow the new title.
     */
    @Test
    public void editIntelligentSceneRemovesAndRenames() throws Exception {
        net("jsonsetall", "{\"macros\":[" + GUARD + "],\"schedules\":" + GUARD_SCHEDULES + "}");
        Gw.login(Gw.host(gateway));
        // The detail screen is built from the list's Edit intent, so it opens with Guard loaded.
        ActivityController<IntelligentSceneDetailActivity> detail = Robolectric.buildActivity(IntelligentSceneDetailActivity.class, editIntent("Guard")).setup();
        IntelligentSceneDetailActivity d = detail.get();
        // Long-pressing the trigger and confirming removes the door trigger, and the sensor picked
        // next replaces it.
        d.findViewById(R.id.trigger_layout).performLongClick();
        ok();
        addDevice(detail, R.id.btn_select_device, 0, 5);   // the temperature sensor replaces the door sensor
        ViewGroup comps = d.findViewById(R.id.then_layout);
        assertEquals(2, comps.getChildCount());
        // Child 0 is the switch, device 2. Both targets are on channel 1, so the removal must pick
        // the row, not the channel.
        comps.getChildAt(0).performLongClick();   // the switch
        ok();
        assertEquals(1, comps.getChildCount());

        ((EditText) d.findViewById(R.id.edit_name)).setText("Watch");
        d.findViewById(R.id.btn_save).performClick();
        // The wait is on the date schedule under the new name, since it holds the whole renamed
        // macro.
        Gw.until(() -> find(config().getJSONArray("schedules"), "!@_date_Watch") != null);
        JSONObject config = config();
        JSONObject macro = find(config.getJSONArray("macros"), "Watch");
        assertEquals(1, config.getJSONArray("macros").length());
        assertEquals(1, macro.getJSONArray("triggers").length());
        assertEquals(5, macro.getJSONArray("triggers").getJSONObject(0).getJSONObject("target").getInt("dev"));
        assertEquals(1, macro.getJSONObject("scene").getJSONArray("comps").length());
        // The dimmer, device 3, keeps its seeded value 50.
        assertEquals(50, comp(macro.getJSONObject("scene"), 3).getInt("value"));
        assertEquals("Watch", find(config.getJSONArray("schedules"), "!@_mix_Watch").getString("macro"));
        JSONObject dateMacro = find(config.getJSONArray("schedules"), "!@_date_Watch").getJSONObject("macro");
        assertEquals("Watch", dateMacro.getString("title"));
        assertEquals(1, dateMacro.getJSONObject("scene").getJSONArray("comps").length());

        ScheduleModel mix = Global.scheduleList.get("!@_mix_Watch");
        assertEquals("!@_mix_Watch", mix.title);
        assertEquals("Watch", mix.intelligentScene.title);
        assertEquals("!@_date_Watch", Global.scheduleList.get("!@_date_Watch").title);
        // The local list holds only the two renamed schedules, with no entries left under Guard.
        assertEquals(2, Global.scheduleList.size());
    }

    /** Job 25: OK on the door sensor's value dialog, left as it opened, keeps the trigger's Close. */
    @Test
    public void doorTriggerValueDialogKeepsOperator() throws Exception {
        // With the operator "=" instead of "!=", the door value shows as Close.
        net("jsonsetall", "{\"macros\":[" + GUARD.replace("!=", "=") + "]}");
        Gw.login(Gw.host(gateway));
        TextView value = edit("Guard").findViewById(R.id.trigger_value);
        assertEquals("Close", value.getText().toString());
        value.performClick();
        // Pressing OK without changing the dialog must keep Close.
        ok();
        assertEquals("Close", value.getText().toString());
    }

    /** Gap 4: a long press on the schedule row asks to delete it and opens no schedule dialog. */
    @Test
    public void longPressOnScheduleOnlyAsksToDelete() throws Exception {
        net("jsonsetall", "{\"macros\":[" + GUARD + "],\"schedules\":" + GUARD_SCHEDULES + "}");
        Gw.login(Gw.host(gateway));
        IntelligentSceneDetailActivity d = edit("Guard");
        View row = d.findViewById(R.id.schedule_layout);
        // A real touch sequence is used, so the view's own long-press timer decides and no click
        // is faked.
        touch(row, MotionEvent.ACTION_DOWN);
        // Waiting 100 ms past the long-press timeout lets the long press fire before ACTION_UP.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        touch(row, MotionEvent.ACTION_UP);
        shadowOf(Looper.getMainLooper()).idle();
        // Only the confirm dialog may be open, and no schedule dialog.
        assertTrue(dialog() instanceof SimpleDialog);
        ok();
        // Confirming hides the schedule row and brings back the button for adding a schedule.
        assertEquals(View.GONE, row.getVisibility());
        assertEquals(View.VISIBLE, d.findViewById(R.id.btn_schedule).getVisibility());
    }

    // ------------------------------------------------------------------ helpers

    /** Opens the drawer's scenes menu and taps entry i; returns the screen it starts. */
    static <T extends Activity> ActivityController<T> menu(int i, Class<T> type) {
        // A fresh menu screen is opened for each call, so earlier menus do not matter.
        SelectSceneActivity menu = Gw.open(SelectSceneActivity.class, null);
        ((AdapterView<?>) menu.findViewById(R.id.setting_list)).performItemClick(null, i, i);
        Intent intent = shadowOf(menu).getNextStartedActivity();
        // Fails at once if the entry starts a different screen than the caller expects.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // setup() runs the whole start-up lifecycle, from create to visible.
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** The screen the given one started, set up; the given one is paused as it goes behind. */
    static <T extends Activity> ActivityController<T> next(ActivityController<?> from, Class<T> type) {
        // getNextStartedActivity takes the intent off the shadow's queue, so each started screen
        // can be taken only once.
        Intent intent = shadowOf(from.get()).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // The screen behind is paused, so that a later resume on it reloads as it would on return.
        from.pause();
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** The position of the named scene's tile on the scene grid. */
    static int tile(AdapterView<?> grid, String title) {
        // The loop stops before the last position, the extra tile, which does not count as a
        // scene.
        for (int i = 0; i < grid.getCount() - 1; i++) {
            if (((SceneModel) grid.getItemAtPosition(i)).title.equals(title))
                return i;
        }
        // No scene tile has this title.
        throw new AssertionError("no scene " + title);
    }

    /** The edit button on the named scene's tile: its detail screen. */
    static ActivityController<SceneDetailActivity> detail(ActivityController<SceneViewActivity> view, String title) {
        AdapterView<?> grid = view.get().findViewById(R.id.scene_list);
        // A tile view is built fresh, and its activate button opens that scene's detail screen.
        grid.getAdapter().getView(tile(grid, title), null, grid).findViewById(R.id.btn_activate).performClick();
        return next(view, SceneDetailActivity.class);
    }

    /** Edit on the intelligent-scene list: the detail screen's intent. */
    static Intent editIntent(String title) throws Exception {
        // Each call opens its own list screen, then taps Edit on the named row.
        ActivityController<IntelligentSceneViewActivity> list = menu(1, IntelligentSceneViewActivity.class);
        AdapterView<?> rows = list.get().findViewById(R.id.intelligent_scene_list);
        row(rows, title).findViewById(R.id.edit_btn).performClick();
        // Pausing the list behind mirrors leaving it for the detail screen.
        list.pause();
        return shadowOf(list.get()).getNextStartedActivity();
    }

    static IntelligentSceneDetailActivity edit(String title) throws Exception {
        // Gw.open builds the detail screen from the Edit intent.
        return Gw.open(IntelligentSceneDetailActivity.class, editIntent(title));
    }

    /** The row of the named scene on the intelligent-scene list. */
    static View row(AdapterView<?> rows, String title) {
        // Rows are built straight from the adapter, so a row off screen can still be found.
        ListAdapter adapter = (ListAdapter) rows.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (((IntelligentSceneModel) adapter.getItem(i)).title.equals(title))
                return adapter.getView(i, null, rows);
        }
        // No row has this title.
        throw new AssertionError("no row " + title);
    }

    /** The position of the device's row on a scene's device list. */
    static int position(AdapterView<?> rows, int dev) throws Exception {
        // Rows are matched by dev_uid alone, so the first row with that device wins.
        for (int i = 0; i < rows.getCount(); i++) {
            if (((TargetModel) rows.getItemAtPosition(i)).dev_uid == dev)
                return i;
        }
        // No row has this device.
        throw new AssertionError("no device " + dev);
    }

    /** The detail screen's add button, the category at cat, then ASSIGN on the first row of device dev; back. */
    static void addDevice(ActivityController<?> detail, int button, int cat, int dev) throws Exception {
        // The button can be any of the detail screen's add buttons, such as btn_add,
        // btn_select_device or btn_select_then_device.
        detail.get().findViewById(button).performClick();
        ActivityController<DeviceCategoryActivity> category = next(detail, DeviceCategoryActivity.class);
        ((AdapterView<?>) category.get().findViewById(R.id.devicecategory_list)).performItemClick(null, cat, cat);
        SelectDeviceActivity select = next(category, SelectDeviceActivity.class).get();
        AbsListView list = select.findViewById(R.id.device_list);
        for (int i = 0; i < list.getCount(); i++) {
            // Only the first row whose uid matches dev is assigned. If none matches, nothing is
            // clicked.
            if (((DeviceModel) list.getItemAtPosition(i)).uid == dev) {
                list.getAdapter().getView(i, null, list).findViewById(R.id.assign_layout).performClick();
                break;
            }
        }
        // Assigning finishes the picker. The detail screen then resumes and shows the new device.
        Gw.until(select::isFinishing);
        detail.resume();
    }

    static void touch(View v, int action) {
        // Down time and event time are the same clock value, so each event stands alone.
        long t = SystemClock.uptimeMillis();
        // The touch lands at (1, 1) with no meta keys.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 1, 1, 0));
    }

    /** GET page?key=value on the gateway, with the seeded login. */
    String get(String page, String key, String value) throws Exception {
        // A null value sends only the bare key, such as "jsongetall". Any other value is
        // URL-encoded after "=".
        String query = key + (value == null ? "" : "=" + URLEncoder.encode(value, "UTF-8"));
        HttpURLConnection c = (HttpURLConnection) new URL("http://" + Gw.host(gateway) + "/" + page + "?" + query).openConnection();
        // Basic auth sends Base64 of "user:password" from Gw's seeded login.
        c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString((Gw.USER + ":" + Gw.PASSWORD).getBytes("UTF-8")));
        // Reading the whole body as UTF-8 returns the gateway's reply text unchanged.
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), "UTF-8");
        }
    }

    String net(String cmd, String value) throws Exception {
        // network.cgi holds the gateway's whole configuration: jsonsetall replaces it and
        // jsongetall returns it.
        return get("network.cgi", cmd, value);
    }

    JSONObject config() throws Exception {
        // A fresh read on each call, so no result is cached between waits.
        return new JSONObject(net("jsongetall", null));
    }

    JSONObject scene(String title) throws Exception {
        // Null when no scene has the title.
        return find(config().getJSONArray("scenes"), title);
    }

    /** The gateway's channel of a one-channel device. */
    JSONObject device(int uid) throws Exception {
        // sdk.cgi answers a getdevice control command for one uid.
        String reply = get("sdk.cgi", "json", "{\"control\":{\"cmd\":\"getdevice\",\"uid\":" + uid + "}}");
        // Only the first device's first channel is read.
        return new JSONObject(reply).getJSONArray("device").getJSONObject(0).getJSONArray("channel").getJSONObject(0);
    }

    /**
     * Shared by scenes, macros and schedules, which all carry a title.
     */
    static JSONObject find(JSONArray list, String title) throws Exception {
        for (int i = 0; i < list.length(); i++) {
            // optString gives an empty string for a missing title, so an untitled entry matches
            // only an empty title.
            if (list.getJSONObject(i).optString("title").equals(title))
                return list.getJSONObject(i);
        }
        return null;
    }

    /** The comp of a scene (gateway JSON) that targets the device, or null. */
    static JSONObject comp(JSONObject scene, int dev) throws Exception {
        // Throws if the scene has no comps array.
        JSONArray comps = scene.getJSONArray("comps");
        for (int i = 0; i < comps.length(); i++) {
            // Matches on the device number alone, ignoring channel and interface, and returns the
            // first match.
            if (comps.getJSONObject(i).getJSONObject("target").getInt("dev") == dev)
                return comps.getJSONObject(i);
        }
        return null;
    }
}
