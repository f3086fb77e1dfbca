// Stand-in for the native H.264 decoder library: there is no codec here, so every NAL decodes to no picture
// (out[2] and out[3], the picture width and height, are 0).
package com.decoder.util;

public class DecH264 {

    private static boolean sInitialized;

    public static synchronized int InitDecoder() {
        sInitialized = true;
        return 0;
    }

    public static synchronized int UninitDecoder() {
        sInitialized = false;
        return 0;
    }

    public static synchronized int DecoderNal(byte[] nal, int size, int[] out, byte[] picture) {
        out[0] = out[1] = out[2] = out[3] = 0;
        return sInitialized ? 0 : -1;
    }
}
