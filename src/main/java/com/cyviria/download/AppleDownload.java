/*
 * Keeps at most one media core player: prepare reports whether one is held, and release and stop
 * both free it and clear the field.
 */
package com.cyviria.download;

import com.cyviria.ppcore.Apple;

/**
 * Holds the media core's player; subclasses supply it.
 */
public class AppleDownload {
  Apple mApple;

  public boolean prepare() {
    return mApple != null;
  }

  public void release() {
    releasePlayer();
  }

  public void stop() {
    releasePlayer();
  }

  void releasePlayer() {
    if (mApple != null) {
      mApple.release();
      mApple = null;
    }
  }
}
