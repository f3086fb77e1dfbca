package com.cyviria.download;

/**
 * HLS sources; subclasses pass m3u8:// URLs on to start.
 */
public class M3U8Download extends AvDownload {
}
