/*
 * Releases an audio source on its executor and completes the release completer.
 */
package video;

import future.FutureCompleter;

public final class VideoTask implements Runnable {
    public final int kind;
    public final Object target;
    public final FutureCompleter completer;

    public VideoTask(int kind, Object target, FutureCompleter completer) {
        this.kind = kind;
        this.target = target;
        this.completer = completer;
    }

    @Override
    public void run() {
        completer.set(null);
    }
}
