/*
 * Downloads a file through an Rfp session named by the URL host. Start registers the session and
 * adds the peers listed in the query string. Prepare later plays the file from PPCore's HTTP URL
 * under RfpCast once Rfp reports non-zero progress. Progress and rate are read from Rfp by the
 * same ID. Release and stop end the session and clear the ID, so a second call does nothing.
 */
package com.cyviria.download;

import com.cyviria.ppcore.PPCore;
import com.cyviria.ppcore.Rfp;
import com.cyviria.ppcore.Url;

public class RfpDownload extends AvDownload {
  String mFileID;

  public int getProgress2() {
    if (mFileID == null)
      return 0;
    else
      return Rfp.getProgress(mFileID);
  }

  public int getRate2() {
    if (mFileID == null)
      return 0;
    else
      return Rfp.getRate(mFileID);
  }

  public boolean prepare() {
    if (mAppleX == null) {
      // Without a session ID or any progress yet, prepare fails so the caller can retry later.
      if (mFileID == null || Rfp.getProgress(mFileID) == 0)
        return false;
      // Calls the parent start directly, so this class's start does not parse the RfpCast URL as a
      // new Rfp session.
      super.start(PPCore.getHttpUrl() + "RfpCast/" + mFileID);
    }
    return super.prepare();
  }

  public void release() {
    super.release();
    if (mFileID != null) {
      Rfp.stop(mFileID);
      mFileID = null;
    }
  }
  
  public void start(String url) {
    Url parsedUrl = new Url();
    parsedUrl.parseUrl(url);

    mFileID = parsedUrl.Host;
    Rfp.start(mFileID);

    for (Url.Query query : parsedUrl.QueryList) {
      if ((query.Name.compareTo("tracker") == 0) || (query.Name.compareTo("sourcer") == 0) || (query.Name.compareTo("relayer") == 0)) {
        // Needs exactly three colon-separated fields, else the entry is skipped; the query name
        // itself is passed along as the peer kind.
        String[] parts = query.Value.split(":");
        // Non-numeric fields throw and abort start. A port up to 65535 is passed on as a short.
        if (parts.length == 3)
          Rfp.addPeer(mFileID, Integer.parseInt(parts[0]), query.Name, parts[1], (short) Integer.parseInt(parts[2]), false);
      } else if (query.Name.compareTo("peers") == 0) {
        String[] peers = query.Value.split(",");
        for (String peer : peers) {
          // Each comma-separated peer needs four fields, and its fourth field takes the place the
          // query name holds above, as in 1:x:80:relayer.
          String[] parts = peer.split(":");
          if (parts.length == 4)
            Rfp.addPeer(mFileID, Integer.parseInt(parts[0]), parts[3], parts[1], (short) Integer.parseInt(parts[2]), false);
        }
      }
    }
  }
  
  public void stop() {
    super.stop();
    if (mFileID != null) {
      Rfp.stop(mFileID);
      mFileID = null;
    }
  }
}
