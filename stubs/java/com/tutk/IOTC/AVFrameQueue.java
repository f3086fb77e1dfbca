// Stand-in for the TUTK AV SDK: the queue of received frames a decode thread takes from.
package com.tutk.IOTC;

import java.util.LinkedList;

public class AVFrameQueue {

    private final LinkedList<AVFrame> frames = new LinkedList<>();

    public synchronized int getCount() {
        return frames.size();
    }

    public synchronized AVFrame removeHead() {
        return frames.poll();
    }
}
