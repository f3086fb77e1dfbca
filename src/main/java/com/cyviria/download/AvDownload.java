package com.cyviria.download;

import com.cyviria.ppcore.AppleX;

/**
 * Hands a URL to the media core as a new source, dropping the previous player and source.
 */
public class AvDownload extends AppleXDownload {
  public void start(String url) {
    releasePlayer();
    if (mAppleX != null)
      mAppleX.release();
    mAppleX = new AppleX(url);
  }
}
