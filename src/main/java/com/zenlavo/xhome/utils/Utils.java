/*
 * Static helpers shared by the app's screens: a one-button alert, connectivity and Wi-Fi checks,
 * email validation, temperature and dp/pixel conversions, lookups in the shared Global device,
 * scene, intelligent-scene and schedule maps, and formatting of a DeviceModel reading. The class
 * keeps no state of its own. The find methods read the Global maps at call time, so they see
 * whatever those maps hold at that moment. getValue and getUnit both decide by functype and
 * sensorunit, one producing the reading text and the other its suffix.
 */
package com.zenlavo.xhome.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;

import com.zenlavo.xhome.models.DeviceModel;
import com.zenlavo.xhome.models.IntelligentSceneModel;
import com.zenlavo.xhome.models.SceneModel;
import com.zenlavo.xhome.models.Sensor;
import com.zenlavo.xhome.models.ScheduleModel;

import java.util.Iterator;
import java.util.Map;

public class Utils {
    /**
     * The alert cannot be cancelled, so the back key or a tap outside will not close it. The OK
     * button's empty listener still lets the dialog dismiss itself when tapped. The context has to
     * be able to host a window, such as an Activity.
     */
    public static void showAlert(Context context, String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message)
                .setTitle(title)
                .setCancelable(false)
                .setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Returns false when there is no active network at all (null info) or when the active one is
     * not yet connected.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Null or empty input returns false before the platform email pattern runs. The pattern must
     * match the whole text, not just part of it.
     */
    public static boolean isValidEmail(CharSequence target) {
        return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    /**
     * Returns an empty string unless Wi-Fi reports connected and the WifiManager gives connection
     * info with a non-empty SSID, so callers should treat an empty result as "no Wi-Fi".
     */
    public static String getCurrentSsid(Context context) {
        String ssid = "";
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (networkInfo.isConnected()) {
            final WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            final WifiInfo connectionInfo = wifiManager.getConnectionInfo();
            if (connectionInfo != null && !connectionInfo.getSSID().isEmpty()) {
                ssid = connectionInfo.getSSID();
            }
        }
        return ssid;
    }

    /**
     * Multiplies by 9/5 and then adds 32; for example, 25 becomes 45 and then 77.
     */
    public static float convertCelciusToFahrenheit(float celsius) {
        Log.e("tempdebug", "celsius: " + celsius);
        float f = celsius * 9 / 5;
        Log.e("tempdebug", "((celsius * 9.0f) / 5) + 32: " + f + 32);
        return f + 32;
    }

    public static boolean isUsingTunnel(String server_addr) {
        if (!server_addr.contains(".")) {
            return true;
        }
        return false;
    }

    /**
     * Scans every value in Global.deviceList and returns the first device whose uid and chid both
     * match; the map keys are ignored. Returns null when nothing matches.
     */
    public static DeviceModel findDevice(int uid, int chid) {
        Iterator<Map.Entry<String, DeviceModel>> entries = Global.deviceList.entrySet().iterator();
        while (entries.hasNext()) {
            Map.Entry<String, DeviceModel> entry = entries.next();
            DeviceModel model = entry.getValue();
            if (model.uid == uid && model.chid == chid)
                return model;
        }
        return null;
    }
    /**
     * A linear search by exact, case-sensitive title over the values, not a key lookup. Returns
     * null when no scene matches; a null title throws as soon as an entry is checked.
     */
    public static SceneModel findScene(String title) {
        Iterator<Map.Entry<String, SceneModel>> entries = Global.sceneList.entrySet().iterator();
        while (entries.hasNext()) {
            Map.Entry<String, SceneModel> entry = entries.next();
            SceneModel model = entry.getValue();
            if (title.equals(model.title))
                return model;
        }
        return null;
    }

    /**
     * Uses the same title scan as findScene, but over Global.intelligentsceneList.
     */
    public static IntelligentSceneModel findIntelligentScene(String title) {
        Iterator<Map.Entry<String, IntelligentSceneModel>> entries = Global.intelligentsceneList.entrySet().iterator();
        while (entries.hasNext()) {
            Map.Entry<String, IntelligentSceneModel> entry = entries.next();
            IntelligentSceneModel model = entry.getValue();
            if (title.equals(model.title))
                return model;
        }
        return null;
    }

    /**
     * Uses the same title scan as findScene, but over Global.scheduleList.
     */
    public static ScheduleModel findScheduleModel(String title) {
        Iterator<Map.Entry<String, ScheduleModel>> entries = Global.scheduleList.entrySet().iterator();
        while (entries.hasNext()) {
            Map.Entry<String, ScheduleModel> entry = entries.next();
            ScheduleModel model = entry.getValue();
            if (title.equals(model.title))
                return model;
        }
        return null;
    }

    /**
     * Scales by display density: at density 2.0, 16 dp becomes 32 px, and convertPixelToDp divides
     * 32 back to 16.
     */
    public static float convertDpToPixel(float dp, Context context){
        return dp * getDensity(context);
    }

    public static float convertPixelToDp(float px, Context context){
        return px / getDensity(context);
    }

    public static float getDensity(Context c){
        return c.getResources().getDisplayMetrics().density;
    }

    /**
     * Starts from the raw sensorvalue as text and replaces it according to functype; any functype
     * not listed keeps that raw number. For example, a Switch with basicvalue 0 gives "Off" and
     * any nonzero value gives "On". SmartButton 150 is capped to "100", a Curtain at 100 or more
     * shows "99", and MeterSwitch sensorvalue 1234 becomes "123.4".
     */
    public static String getValue(DeviceModel model) {
        String value = String.valueOf(model.sensorvalue);

        switch (model.functype) {
            case Sensor.Switch:
                value = model.basicvalue != 0 ? "On" : "Off";
                break;
            case Sensor.ColorDimmer:
                value = String.valueOf(model.basicvalue);
                break;
            case Sensor.SmartButton:
                value = model.basicvalue > 100 ? String.valueOf(100) : String.valueOf(model.basicvalue);
                break;
            // Only exactly 255 counts as an alarm; any other basicvalue reads "Alarm Off".
            case Sensor.Smoke:
            case Sensor.Flood:
                value = model.basicvalue == 255 ? "Alarm On" : "Alarm Off";
                break;
            case Sensor.MeterSwitch:
            case Sensor.MeterSensor:
                value = String.valueOf(model.sensorvalue / 10.0F);
                break;
            case Sensor.Curtain:
                value = model.basicvalue >= 100 ? (99) + "" : (model.basicvalue) + "";
                break;
            // A basicvalue from 0 to 99 reads as unlocked; negatives and anything above 99 read as
            // locked.
            case Sensor.DoorLock:
                value = model.basicvalue >= 0 && model.basicvalue <= 99 ? "UnLock" : "Lock";
                break;
            case Sensor.Temperature:
            case Sensor.ThermostatFan:
            case Sensor.ThermostatMode:
            case Sensor.ThermostatTemperature:
                // Type 11 always shows both scales; the others only when a unit is set
                if (model.functype == Sensor.Temperature || model.sensorunit != 0) {
                    float celsius;
                    float fahrenheit;
                    // sensorvalue is divided by 10 in the reported scale, and the other scale is
                    // derived from it. Celsius 215 gives 21.5 °C / 70.7 °F, while Fahrenheit 725
                    // gives 72.5 °F and (72.5 − 32)·5/9 = 22.5 °C. A thermostat type with
                    // sensorunit 0 skips this block and keeps its raw value.
                    if (model.sensorunit == Sensor.Fahrenheit) {
                        fahrenheit = model.sensorvalue / 10f;
                        celsius = ((fahrenheit - 32) * 5) / 9;
                    } else {
                        celsius = model.sensorvalue / 10f;
                        fahrenheit = ((celsius * 9) / 5) + 32;
                    }

                    // String.format uses the default locale, so some devices print a comma as the
                    // decimal separator.
                    value = String.format("%.1f °C/ %.1f °F", celsius, fahrenheit);
                }
                break;
        }
        return value;
    }

    /**
     * Picks a suffix from sensorunit first, then lets the functype switch override it. So a
     * Curtain always gets "%" and a meter always gets " W", whatever its sensorunit. Unmatched
     * cases return an empty string, and some suffixes carry a leading space while others do not.
     */
    public static String getUnit(DeviceModel model) {
        String unit = "";
        switch (model.sensorunit) {
            case Sensor.Percentage:
                unit = "%";
                break;
            case Sensor.Lux:
                unit = "lx";
                break;
            case Sensor.Watt:
                unit = " W";
                break;
            case Sensor.Voltage:
                unit = ("V");
                break;
            case Sensor.Current:
                unit = ("mA");
                break;
            case Sensor.Power:
                unit = ("%");
                break;
            case Sensor.Kilowatt:
                unit = "kWh";
                break;
            case Sensor.Ppbv:
                unit = ("ppbv");
                break;

        }
        switch (model.functype) {
            case Sensor.MeterSwitch:
            case Sensor.MeterSensor:
                unit = " W";
                break;
            case Sensor.CO2:
                unit = "ppm";
                break;
            case Sensor.Curtain:
                unit = ("%");
                break;
        }
        return unit;
    }

    /**
     * The inverse of the Celsius-to-Fahrenheit conversion: 212 gives 180 × 5 / 9 = 100.
     */
    public static float convertFahrenheitToCelcius(float fahrenheit) {
        return (fahrenheit - 32) * 5 / 9;
    }
}
