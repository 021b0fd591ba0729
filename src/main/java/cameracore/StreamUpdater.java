/*
 * Updates a video stream through its session builder, which holds the options and callbacks.
 */
package cameracore;

import java.util.ArrayList;
import java.util.List;

public final class StreamUpdater {
    public final SessionBuilder sessionBuilder = new SessionBuilder();

    public static final class SessionBuilder {
        public Object options = new KeyValueStore();
        public final List<Object> callbacks = new ArrayList<>();

        public void addCallback(Object callback) {
            callbacks.add(callback);
        }
    }
}
