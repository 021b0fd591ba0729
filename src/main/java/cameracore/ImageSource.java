/*
 * Frames a reader has queued. acquireLatestImage gives the newest and drops the older ones, or null
 * when none is queued; a closed source throws IllegalStateException.
 */
package cameracore;

import imaging.Frame;

import java.util.ArrayDeque;
import java.util.Deque;

public final class ImageSource {
    public final Deque<Frame> frames = new ArrayDeque<>();
    public boolean closed;

    public Frame acquireLatestImage() {
        if (closed) {
            throw new IllegalStateException("Image source is closed");
        }
        Frame latest = frames.pollLast();
        frames.clear();
        return latest;
    }
}
