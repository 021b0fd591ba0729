/*
 * Runs when a stream update is cancelled: marks the shared flag and takes the callback off the
 * session builder.
 */
package cameracore;

import java.util.concurrent.atomic.AtomicBoolean;

import video.StreamUpdateCallback;

public final class CameraTask implements Runnable {
    public final AtomicBoolean cancelled;
    public final StreamUpdater updater;
    public final StreamUpdateCallback callback;
    public final int kind;

    public CameraTask(AtomicBoolean cancelled, StreamUpdater updater, StreamUpdateCallback callback, int kind) {
        this.cancelled = cancelled;
        this.updater = updater;
        this.callback = callback;
        this.kind = kind;
    }

    @Override
    public void run() {
        cancelled.set(true);
        updater.sessionBuilder.callbacks.remove(callback);
    }
}
