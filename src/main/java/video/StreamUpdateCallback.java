/*
 * The callback CallbackDispatcher adds to a stream updater's session builder: it holds the
 * cancellation flag it shares with the cancellation listener, the completer and the updater.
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
