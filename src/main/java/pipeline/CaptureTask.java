/*
 * A capture request: the retries it has left, the executor its outcome is reported on, and the
 * completer that outcome goes to.
 */
package pipeline;

import future.FutureCompleter;

import java.util.concurrent.Executor;

public final class CaptureTask {
    public int remainingRetries;
    public final Executor executor;
    public final FutureCompleter completer = new FutureCompleter();

    public CaptureTask(int remainingRetries, Executor executor) {
        this.remainingRetries = remainingRetries;
        this.executor = executor;
    }
}
