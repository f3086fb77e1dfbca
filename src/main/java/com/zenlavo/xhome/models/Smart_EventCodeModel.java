/*
 * Event codes as integer constants, grouped by their leading digits: 10xx, 40xx, 41xx, 44xx, 48xx,
 * 49xx and 50xx. Event-parsing models read these numbers into their code fields.
 */
package com.zenlavo.xhome.models;

public class Smart_EventCodeModel {



    /**
     * The 50xx group. Within this block the constants are listed out of numeric order.
     */
    public static final int DataUpdate = 5003;
    public static final int StatusUpdate = 5002;
    public static final int GotControl = 5001;
    public static final int UserDataUpdate = 5004;

     /**
      * The 40xx group covers tamper, low battery and battery change. They are listed here in
      * descending order.
      */
     public static final int BatteryChange = 4003;

     public static final int LowBattery = 4002;

     public static final int TamperTrigger = 4001;

     public static final int RemoteTrigger = 4403;

     /**
      * The 48xx group holds the report codes. UVupdate (4807) is declared before VOCReport (4806).
      */
     public static final int TemperatureReport = 4801;

     public static final int IlluminationReport = 4802;

     public static final int HumidityReport = 4803;

     public static final int MeterReport = 4804;

     public static final int CO2Report = 4805;

     public static final int UVupdate = 4807;

     public static final int VOCReport = 4806;

     /**
      * The 41xx group runs from 4101 to 4123, and no constant uses 4117 or 4118.
      */
     public static final int PIRTrigger = 4101;

     public static final int DoorWindowOpen = 4102;

     public static final int DoorWindowClose = 4103;

     public static final int SmokeTrigger = 4104;

     public static final int COTrigger = 4105;

     public static final int CO2Trigger = 4106;

     public static final int FloodTrigger = 4107;

     public static final int GlassBreak = 4108;

     public static final int GPIOON = 4109;

     public static final int GPIOOFF = 4110;

     public static final int TemperatureOver = 4111;

     public static final int TemperatureBelow = 4112;

     public static final int IlluminationOver = 4113;

     public static final int IlluminationBelow = 4114;

     public static final int HumidityOver = 4115;

     public static final int HumidityBelow = 4116;

     public static final int TriggerOff = 4119;

     public static final int PowerOverload = 4120;

     public static final int MeterChanged = 4121;

     public static final int PanicTrigger = 4122;

     public static final int SonicTrigger = 4123;

     /**
      * The 49xx group holds the thermostat codes.
      */
     public static final int ThermostatFan = 4901;

     public static final int ThermostatMode = 4902;

     public static final int ThermostatTemperature = 4903;

     /**
      * The 10xx group covers network inclusion, arming and reset. The partial-arm codes 1011 to
      * 1015 follow SystemArm in sequence.
      */
     public static final int FoundOneDevice = 1001;

     public static final int IncludedIntoNetwork = 1002;

     public static final int RemovedFromNetwork = 1003;

     public static final int SystemDisarm = 1009;

     public static final int SystemArm = 1010;

     public static final int SystemPartialArm1 = 1011;

     public static final int SystemPartialArm2 = 1012;

     public static final int SystemPartialArm3 = 1013;

     public static final int SystemPartialArm4 = 1014;

     public static final int SystemPartialArm5 = 1015;

     public static final int SystemReset = 1020;

}
