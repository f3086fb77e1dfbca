/*
 * Replaces a WNAS-delimited number range in a URL with one random value, then switches the scheme
 * to fy before starting.
 */
package com.cyviria.download;

public class FyDownload extends FlvDownload {
  /**
   * Result lies in [minNum, maxNum), so 3 and 7 give 3 to 6, and equal bounds give minNum.
   */
  public static int randomNum(int minNum, int maxNum) {
	return minNum + (int)(Math.random()*(maxNum - minNum));
  }

  public void start(String url) {
    String[] parts = url.split("WNAS");
    // For aWNAS3WNAS7WNASb the URL becomes a, a number from 3 to 6, then b; other URLs pass
    // unchanged.
    if (parts.length == 4)
    {
      url = parts[0] + randomNum(Integer.parseInt(parts[1]), Integer.parseInt(parts[2])) + parts[3];
    }
	
    url = url.replace("http://", "fy://");
    super.start(url);
  }
}
