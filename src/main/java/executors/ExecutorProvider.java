/*
 * The shared executors: a background pool, and one that runs each task at once on the caller's
 * thread.
 */
package executors;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public final class ExecutorProvider {
    private static final Executor DEFAULT = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "pelderio-default");
        thread.setDaemon(true);
        return thread;
    });

    private ExecutorProvider() {}

    public static Executor defaultExecutor() {
        return DEFAULT;
    }

    public static Executor directExecutor() {
        return Runnable::run;
    }
}
