/*
 * Signs a stream URL by appending the current time in seconds and a PPCore key built from its
 * stream_id and that time, then switches the scheme to m3u8.
 */
package com.cyviria.download;

import com.cyviria.ppcore.PPCore;

public class LetvDownload extends M3U8Download {
  public void start(String url) {
    int index = url.indexOf("stream_id=");
    if (index == -1)
      return;
	
    int end = url.indexOf("&", index);
    if (end == -1)
      return;

    // The offset 10 skips past stream_id=, and without a following & the method has already
    // returned and nothing starts.
    String streamId = url.substring(index + 10, end);
    int currentTime = (int)(System.currentTimeMillis() / 1000);
    url += "&format=0&expect=0&tm=" + currentTime + "&key=" + PPCore.getLetvKey(streamId, currentTime);
    url = url.replace("letv://", "m3u8://");
    super.start(url);
  }
}
