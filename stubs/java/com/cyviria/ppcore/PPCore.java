// Stand-in for the ppcore native media core's PPCore: the local HTTP address it serves on (setting
// "ppcore.http.port", default 9906, on 127.0.0.1) and the stream key, here an MD5 of stream id and time.
package com.cyviria.ppcore;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class PPCore {
    public static String getHttpUrl() {
        return "http://127.0.0.1:" + Integer.getInteger("ppcore.http.port", 9906) + "/";
    }

    public static String getLetvKey(String streamId, int time) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest((streamId + "," + time).getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest)
                sb.append(String.format("%02x", b & 0xff));
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
