// Stand-in for the TUTK IOTC camera SDK's Camera: a session to a camera named by its UID, with AV channels
// that stream video. No network is used: the cameras that exist are the ones the system property
// "tutk.cameras" names, as "UID1:password1,UID2:password2" (the account is not checked). Session, channel,
// IO-control and frame work runs on one background thread, as in the SDK, and is reported from there.
package com.tutk.IOTC;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public class Camera {

    public static final int CONNECTION_STATE_NONE = 0;
    public static final int CONNECTION_STATE_CONNECTING = 1;
    public static final int CONNECTION_STATE_CONNECTED = 2;
    public static final int CONNECTION_STATE_UNKNOWN_DEVICE = 4;
    public static final int CONNECTION_STATE_WRONG_PASSWORD = 5;
    public static final int CONNECTION_STATE_CONNECT_FAILED = 8;

    protected static final boolean LOG_TIMESTAMP = false;
    protected static final boolean PLAY_FROM_FILE = false;
    private static final int FRAME_RATE = 5;

    private static final ScheduledExecutorService sWorker = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "IOTC");
            thread.setDaemon(true);
            return thread;
        }
    });
    private static volatile boolean sInitialized;

    public int LastAudioMode;
    public String mConnectionType;
    protected final List<IRegisterIOTCListener> mIOTCListeners = new ArrayList<>();
    protected int videoWidth, videoHeight;
    /** The stand-in has no recorder, so nothing records. */
    protected final boolean isRecording = false;

    private final List<AVChannel> mChannels = new CopyOnWriteArrayList<>();
    private volatile String mUID;
    private volatile int mSessionState = CONNECTION_STATE_NONE;
    /** Bumped by connect and disconnect; work queued for an earlier session is dropped. */
    private volatile int mSession;

    /** Sessions can connect only after init. */
    public static void init() {
        sInitialized = true;
    }

    private static Map<String, String> devices() {
        Map<String, String> devices = new LinkedHashMap<>();
        for (String item : System.getProperty("tutk.cameras", "").split(",")) {
            int colon = item.indexOf(':');
            if (colon > 0) {
                devices.put(item.substring(0, colon).trim(), item.substring(colon + 1).trim());
            }
        }
        return devices;
    }

    /**
     * Lists every UID in tutk.cameras in the property's order, whereas the SDK's LAN search
     * reports only the devices that answer on the local network.
     */
    public static st_LanSearchInfo[] SearchLAN() {
        List<st_LanSearchInfo> found = new ArrayList<>();
        for (String uid : devices().keySet()) {
            st_LanSearchInfo info = new st_LanSearchInfo();
            byte[] bytes = uid.getBytes(StandardCharsets.US_ASCII);
            System.arraycopy(bytes, 0, info.UID, 0, Math.min(bytes.length, info.UID.length));
            found.add(info);
        }
        return found.toArray(new st_LanSearchInfo[0]);
    }

    public boolean registerIOTCListener(IRegisterIOTCListener listener) {
        synchronized (mIOTCListeners) {
            return !mIOTCListeners.contains(listener) && mIOTCListeners.add(listener);
        }
    }

    public boolean unregisterIOTCListener(IRegisterIOTCListener listener) {
        synchronized (mIOTCListeners) {
            return mIOTCListeners.remove(listener);
        }
    }

    private IRegisterIOTCListener[] listeners() {
        synchronized (mIOTCListeners) {
            return mIOTCListeners.toArray(new IRegisterIOTCListener[0]);
        }
    }

    public boolean isSessionConnected() {
        return mSessionState == CONNECTION_STATE_CONNECTED;
    }

    public synchronized void connect(final String uid) {
        mUID = uid;
        mSession++;
        post(new Runnable() {
            public void run() {
                reportSession(CONNECTION_STATE_CONNECTING);
                if (!sInitialized) {
                    reportSession(CONNECTION_STATE_CONNECT_FAILED);
                } else if (!devices().containsKey(uid)) {
                    reportSession(CONNECTION_STATE_UNKNOWN_DEVICE);
                } else {
                    mConnectionType = "LAN";
                    reportSession(CONNECTION_STATE_CONNECTED);
                }
            }
        });
    }

    /** Opens an AV channel on the connected session; the password must be the one the camera's setting names. */
    public void start(final int avChannel, String account, final String password) {
        post(new Runnable() {
            public void run() {
                if (mSessionState != CONNECTION_STATE_CONNECTED || channel(avChannel) != null) return;
                for (IRegisterIOTCListener listener : listeners()) {
                    listener.receiveChannelInfo(Camera.this, avChannel, CONNECTION_STATE_CONNECTING);
                }
                int state = CONNECTION_STATE_WRONG_PASSWORD;
                // The password is compared with the tutk.cameras entry instead of being sent to
                // the camera, which is where the SDK checks it when it opens the AV channel.
                if (password != null && password.equals(devices().get(mUID))) {
                    mChannels.add(new AVChannel(avChannel));
                    state = CONNECTION_STATE_CONNECTED;
                }
                for (IRegisterIOTCListener listener : listeners()) {
                    listener.receiveChannelInfo(Camera.this, avChannel, state);
                }
            }
        });
    }

    /** The camera answers each request on an open channel with its response type (request + 1) and a zero result. */
    public void sendIOCtrl(final int avChannel, final int type, byte[] data) {
        post(new Runnable() {
            public void run() {
                if (channel(avChannel) == null) return;
                for (IRegisterIOTCListener listener : listeners()) {
                    listener.receiveIOCtrlData(Camera.this, avChannel, type + 1, new byte[4]);
                }
            }
        });
    }

    public void startShow(final int avChannel) {
        post(new Runnable() {
            public void run() {
                final AVChannel channel = channel(avChannel);
                if (channel == null || channel.show != null) return;
                // The frames come from a fixed-rate timer at FRAME_RATE per second that resends
                // one generated bitmap, unlike the SDK, which receives and decodes the camera's
                // video stream.
                channel.show = sWorker.scheduleAtFixedRate(new Runnable() {
                    public void run() {
                        sendFrame(channel);
                    }
                }, 0, 1000 / FRAME_RATE, TimeUnit.MILLISECONDS);
            }
        });
    }

    public void stopShow(final int avChannel) {
        post(new Runnable() {
            public void run() {
                AVChannel channel = channel(avChannel);
                if (channel != null) channel.stopShow();
            }
        });
    }

    public synchronized void disconnect() {
        mSession++;
        mSessionState = CONNECTION_STATE_NONE;
        sWorker.execute(new Runnable() {
            public void run() {
                for (AVChannel channel : mChannels) {
                    channel.stopShow();
                }
                mChannels.clear();
            }
        });
    }

    /** The last frame shown on the channel, or null before the first one. */
    public Bitmap Snapshot(int avChannel) {
        AVChannel channel = channel(avChannel);
        return channel == null ? null : channel.LastFrame;
    }

    protected void recordVideoFrame(byte[] rgba, int flags, int size, int frameNo) {
        // Never reached: isRecording stays false.
    }

    private void post(final Runnable work) {
        final int session = mSession;
        sWorker.execute(new Runnable() {
            public void run() {
                if (session == mSession) work.run();
            }
        });
    }

    private void reportSession(int state) {
        mSessionState = state;
        for (IRegisterIOTCListener listener : listeners()) {
            listener.receiveSessionInfo(this, state);
        }
    }

    private AVChannel channel(int avChannel) {
        for (AVChannel channel : mChannels) {
            if (channel.getChannel() == avChannel) return channel;
        }
        return null;
    }

    /** Sends one placeholder frame: a solid picture whose colour tells the cameras apart. */
    private void sendFrame(AVChannel channel) {
        if (mSessionState != CONNECTION_STATE_CONNECTED) return;
        if (channel.LastFrame == null) {
            videoWidth = 640;
            videoHeight = 360;
            channel.LastFrame = Bitmap.createBitmap(videoWidth, videoHeight, Bitmap.Config.RGB_565);
            channel.LastFrame.eraseColor(Color.HSVToColor(new float[] {Math.abs(mUID.hashCode() % 360), 0.5f, 0.6f}));
        }
        channel.frameCount++;
        channel.VideoFPS++;
        for (IRegisterIOTCListener listener : listeners()) {
            listener.receiveFrameData(this, channel.getChannel(), channel.LastFrame);
        }
        if (channel.VideoFPS == FRAME_RATE) {
            // Once a second; the placeholder frames are not encoded, so no bits are counted.
            for (IRegisterIOTCListener listener : listeners()) {
                listener.receiveFrameInfo(this, channel.getChannel(), 0, channel.VideoFPS, 1, channel.frameCount, 0);
            }
            channel.VideoFPS = 0;
        }
    }

    class AVChannel {
        public int VideoFPS;
        public Bitmap LastFrame;
        public final AVFrameQueue VideoFrameQueue = new AVFrameQueue();
        private final int mChannel;
        private int frameCount;
        private ScheduledFuture<?> show;

        AVChannel(int channel) {
            mChannel = channel;
        }

        public int getChannel() {
            return mChannel;
        }

        void stopShow() {
            if (show != null) show.cancel(false);
            show = null;
        }
    }
}
