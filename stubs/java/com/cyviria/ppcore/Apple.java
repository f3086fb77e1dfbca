// Stand-in for the ppcore media core's player object (what AppleX.prepare returns): the source URL and the
// position it starts from, until released.
package com.cyviria.ppcore;

public class Apple {
    public final String url;
    public final int position;
    boolean released;

    Apple(String url, int position) {
        this.url = url;
        this.position = position;
    }

    public boolean isReleased() {
        return released;
    }

    public void release() {
        released = true;
    }
}
