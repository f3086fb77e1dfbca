// Stand-in for the TUTK camera SDK's Monitor: the live view of one camera channel. It shows the frames the
// attached Camera reports, fitted to the view and zoomed by the volume keys, and turns the D-pad keys into
// pan/tilt commands to the camera.
package com.tutk.IOTC;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.SurfaceView;

public class Monitor extends SurfaceView implements IRegisterIOTCListener {

    private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private Camera mCamera;
    private int mChannel;
    private volatile Bitmap mFrame;
    private float mMaxZoom = 1f;
    private float mZoom = 1f;

    public Monitor(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    public void attachCamera(Camera camera, int avChannel) {
        mCamera = camera;
        mChannel = avChannel;
        camera.registerIOTCListener(this);
    }

    public void deattachCamera() {
        if (mCamera != null) mCamera.unregisterIOTCListener(this);
        mCamera = null;
        mFrame = null;
        postInvalidate();
    }

    public void setMaxZoom(float maxZoom) {
        mMaxZoom = maxZoom;
    }

    public void sendKeyCodeEvent(int keyCode) {
        byte ptz;
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                mZoom = Math.min(mMaxZoom, mZoom + 0.5f);
                invalidate();
                return;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                mZoom = Math.max(1f, mZoom - 0.5f);
                invalidate();
                return;
            case KeyEvent.KEYCODE_DPAD_UP: ptz = AVIOCTRLDEFs.AVIOCTRL_PTZ_UP; break;
            case KeyEvent.KEYCODE_DPAD_DOWN: ptz = AVIOCTRLDEFs.AVIOCTRL_PTZ_DOWN; break;
            case KeyEvent.KEYCODE_DPAD_LEFT: ptz = AVIOCTRLDEFs.AVIOCTRL_PTZ_LEFT; break;
            case KeyEvent.KEYCODE_DPAD_RIGHT: ptz = AVIOCTRLDEFs.AVIOCTRL_PTZ_RIGHT; break;
            default: return;
        }
        if (mCamera != null) {
            mCamera.sendIOCtrl(mChannel, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_PTZ_COMMAND,
                    AVIOCTRLDEFs.SMsgAVIoctrlPtzCmd.parseContent(ptz, (byte) 8, (byte) 0, (byte) 0, (byte) 0, (byte) mChannel));
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.BLACK);
        Bitmap frame = mFrame;
        if (frame == null) return;
        float scale = Math.min(getWidth() / (float) frame.getWidth(), getHeight() / (float) frame.getHeight()) * mZoom;
        float w = frame.getWidth() * scale, h = frame.getHeight() * scale;
        canvas.drawBitmap(frame, null, new RectF((getWidth() - w) / 2, (getHeight() - h) / 2, (getWidth() + w) / 2, (getHeight() + h) / 2), mPaint);
    }

    @Override
    public void receiveFrameData(Camera camera, int avChannel, Bitmap bmp) {
        if (camera != mCamera || avChannel != mChannel) return;
        mFrame = bmp;
        postInvalidate();
    }

    @Override
    public void receiveFrameInfo(Camera camera, int avChannel, long bitRate, int frameRate, int onlineNm, int frameCount, int incompleteFrameCount) {
    }

    @Override
    public void receiveSessionInfo(Camera camera, int resultCode) {
    }

    @Override
    public void receiveChannelInfo(Camera camera, int avChannel, int resultCode) {
    }

    @Override
    public void receiveIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType, byte[] data) {
    }
}
