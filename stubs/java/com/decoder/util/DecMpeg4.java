// Stand-in for the native MPEG-4 decoder library: there is no codec here, so every frame decodes to no
// picture (size and dimensions 0).
package com.decoder.util;

public class DecMpeg4 {

    private static boolean sInitialized;

    public static synchronized int InitDecoder(int width, int height) {
        sInitialized = true;
        return 0;
    }

    public static synchronized int UninitDecoder() {
        sInitialized = false;
        return 0;
    }

    public static synchronized int Decode(byte[] frame, int size, byte[] picture, int[] pictureSize, int[] width, int[] height) {
        pictureSize[0] = width[0] = height[0] = 0;
        return sInitialized ? 0 : -1;
    }
}
