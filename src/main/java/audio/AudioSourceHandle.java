/*
 * An audio source as the capture pipeline sees it: the executor its own work, release included,
 * runs on.
 */
package audio;

import java.util.concurrent.Executor;

public final class AudioSourceHandle {
    public final Executor executor;

    public AudioSourceHandle(Executor executor) {
        this.executor = executor;
    }
}
