/*
 * The release task that CallbackDispatcher posts on an audio source's executor: it holds the kind,
 * the source and the release completer, and run() completes the completer with null.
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
