/*
 * Wraps an AppleX source around the inherited mApple player: prepare gets mApple from mAppleX when
 * needed, seek drops mApple so the next prepare asks mAppleX again, and release and stop pass
 * through to both.
 */
package com.cyviria.download;

import com.cyviria.ppcore.AppleX;

public class AppleXDownload extends AppleDownload {
  AppleX mAppleX;

  public void cleanUp() {
    if (mAppleX != null)
      mAppleX.cleanUp();
  }
  
  public int getDuration2() {
    if (mAppleX != null)
      return mAppleX.getDuration();
    else
      return 0;
  }

  public boolean prepare() {
    if (mAppleX == null)
      return false;
    // Builds mApple only when none exists, so repeated prepare calls reuse it.
    if (mApple == null)
      mApple = mAppleX.prepare();
    return super.prepare();
  }

  public void release() {
    super.release();
    if (mAppleX != null) {
      mAppleX.release();
      mAppleX = null;
    }
  }
    
  public void seek(int msec) {
    if (mApple != null) {
      mApple.release();
      mApple = null;
    }
    if (mAppleX != null) {
      mAppleX.seek(msec);
    }
  }
  
  public void stop() {
    super.stop();
    if (mAppleX != null) {
      mAppleX.stop();
    }
  }
}
