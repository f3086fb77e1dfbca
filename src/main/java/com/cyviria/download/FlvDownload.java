package com.cyviria.download;

/**
 * FLV sources; subclasses pass fy:// URLs on to start.
 */
public class FlvDownload extends AvDownload {
}
