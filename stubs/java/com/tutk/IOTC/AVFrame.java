// Stand-in for the TUTK AV SDK: one received, still encoded video frame and its header fields.
package com.tutk.IOTC;

public class AVFrame {

    public byte[] frmData;
    private final int codecId, state, timeStamp, videoWidth, videoHeight;
    private final boolean iFrame;

    public AVFrame(int codecId, boolean iFrame, int state, int timeStamp, int videoWidth, int videoHeight, byte[] frmData) {
        this.codecId = codecId;
        this.iFrame = iFrame;
        this.state = state;
        this.timeStamp = timeStamp;
        this.videoWidth = videoWidth;
        this.videoHeight = videoHeight;
        this.frmData = frmData;
    }

    public int getCodecId() {
        return codecId;
    }

    public boolean isIFrame() {
        return iFrame;
    }

    public int getFrmState() {
        return state;
    }

    public int getFrmSize() {
        return frmData == null ? 0 : frmData.length;
    }

    public int getTimeStamp() {
        return timeStamp;
    }

    public int getVideoWidth() {
        return videoWidth;
    }

    public int getVideoHeight() {
        return videoHeight;
    }
}
