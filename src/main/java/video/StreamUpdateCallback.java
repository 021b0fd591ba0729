/*
 * A stream-update callback: the shared cancellation flag, the completer it finishes and its
 * updater.
 */
package video;

import cameracore.StreamUpdater;

import future.FutureCompleter;

import java.util.concurrent.atomic.AtomicBoolean;

public final class StreamUpdateCallback {
    public final AtomicBoolean cancelled;
    public final FutureCompleter completer;
    public final StreamUpdater updater;

    public StreamUpdateCallback(AtomicBoolean cancelled, FutureCompleter completer, StreamUpdater updater) {
        this.cancelled = cancelled;
        this.completer = completer;
        this.updater = updater;
    }
}
