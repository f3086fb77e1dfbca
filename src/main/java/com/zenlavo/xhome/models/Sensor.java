/*
 * Numeric codes for device types, matched against a device's functype, and for measurement units,
 * matched against its sensorunit; the two sets are numbered separately. BATTERY_SENSOR is a list
 * of type codes filled once when the class loads.
 */
package com.zenlavo.xhome.models;

import java.util.ArrayList;

public class Sensor {

    /**
     * These must stay compile-time constants, because IntelligentSceneModel uses them as switch
     * case labels.
     */
    public static final int Temperature = 11;
    public static final int Illumination = 12;
    public static final int DoorWindow = 13;
    public static final int PIR = 14;
    public static final int Humidity = 15;
    public static final int GPIO = 16;
    public static final int Smoke = 17;
    public static final int CO = 18;
    public static final int CO2 = 19;
    public static final int Flood = 20;
    public static final int Glass = 21;
    public static final int MeterSwitch = 22;
    public static final int Switch = 23;
    public static final int Dimmer = 24;
    public static final int Siren = 25;
    public static final int Curtain = 26;
    public static final int Remote = 27;
    public static final int SmartButton = 28;
    public static final int MeterSensor = 29;
    public static final int ColorDimmer = 41;
    public static final int FakeDevice = 100;


    public static final int ThermostatFan = 32;
    public static final int ThermostatMode = 33;
    public static final int ThermostatTemperature = 34;


    // units
    public static final int Celsius = 1;
    public static final int Fahrenheit = 2;

    public static final int Percentage = 3;
    public static final int Lux = 4;
    public static final int Watt = 5;
    public static final int Voltage = 6;
    public static final int Current = 7;
    public static final int Power = 8;
    public static final int Kilowatt = 9;
    public static final int Ppbv = 10;

    /**
     * DoorLock (31) is listed in BATTERY_SENSOR with the type codes rather than used as a unit.
     */
    public static final int DoorLock = 31;



    /**
     * Public and mutable, so any code can change the membership every caller sees.
     */
    public static ArrayList<Integer> BATTERY_SENSOR = new ArrayList<Integer>();

    static {
        BATTERY_SENSOR.add(Temperature);
        BATTERY_SENSOR.add(Illumination);
        BATTERY_SENSOR.add(DoorWindow);
        BATTERY_SENSOR.add(PIR);
        BATTERY_SENSOR.add(Humidity);
        BATTERY_SENSOR.add(Smoke);
        BATTERY_SENSOR.add(Flood);
        BATTERY_SENSOR.add(Remote);
        BATTERY_SENSOR.add(SmartButton);
        BATTERY_SENSOR.add(DoorLock);
    }
}
