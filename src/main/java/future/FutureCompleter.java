/*
 * Completes its future with a value or a failure; cancelling the future runs the cancellation
 * listeners on their executors.
 */
package future;

import async.FutureResult;

import java.util.concurrent.Executor;

public final class FutureCompleter {
    public final FutureResult future = new FutureResult();

    public boolean set(Object value) {
        return future.complete(value);
    }

    public boolean setException(Throwable error) {
        return future.completeExceptionally(error);
    }

    public void addCancellationListener(Runnable listener, Executor executor) {
        future.whenComplete((value, error) -> {
            if (future.isCancelled()) {
                executor.execute(listener);
            }
        });
    }
}
