// Stand-in for the ppcore media core's AppleX: one opened source with its duration and play position.
// It decodes no media; the duration (ms) is the source URL's "duration" query value, 0 when absent (unknown).
package com.cyviria.ppcore;

public class AppleX {
    final String url;
    final int duration;
    int position;
    boolean open = true;

    public AppleX(String url) {
        this.url = url;
        int d = 0;
        Url parsed = new Url();
        parsed.parseUrl(url);
        for (Url.Query query : parsed.QueryList) {
            if (query.Name.equals("duration"))
                d = Integer.parseInt(query.Value);
        }
        duration = d;
    }

    /** A player starting at the current position, or null once the source is stopped or released. */
    public Apple prepare() {
        return open ? new Apple(url, position) : null;
    }

    public int getDuration() {
        return duration;
    }

    public void seek(int msec) {
        position = Math.max(0, duration > 0 ? Math.min(msec, duration) : msec);
    }

    /** Drops what was fetched so far; playing starts again from the beginning. */
    public void cleanUp() {
        position = 0;
    }

    public void stop() {
        open = false;
    }

    public void release() {
        stop();
    }
}
