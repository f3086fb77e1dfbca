// Stand-in for the TUTK IOTC SDK: one device found by Camera.SearchLAN (UID as a NUL-padded byte array).
package com.tutk.IOTC;

public class st_LanSearchInfo {

    public byte[] UID = new byte[20];
}
