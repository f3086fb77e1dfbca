// Stand-in for the TUTK AV SDK's IO-control definitions: the request payloads the app and Monitor send.
package com.tutk.IOTC;

public class AVIOCTRLDEFs {

    public static final int IOTYPE_USER_IPCAM_PTZ_COMMAND = 0x1001;
    public static final byte AVIOCTRL_PTZ_UP = 1;
    public static final byte AVIOCTRL_PTZ_DOWN = 2;
    public static final byte AVIOCTRL_PTZ_LEFT = 3;
    public static final byte AVIOCTRL_PTZ_RIGHT = 4;

    public static class SMsgAVIoctrlDeviceInfoReq {
        public static byte[] parseContent() {
            return new byte[4];
        }
    }

    public static class SMsgAVIoctrlGetSupportStreamReq {
        public static byte[] parseContent() {
            return new byte[4];
        }
    }

    public static class SMsgAVIoctrlPtzCmd {
        public static byte[] parseContent(byte control, byte speed, byte point, byte limit, byte aux, byte channel) {
            return new byte[] {control, speed, point, limit, aux, channel, 0, 0};
        }
    }
}
