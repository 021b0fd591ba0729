/*
 * Fetches one value, e.g. a camera's state, from the work it was given.
 */
package cameracore;

import java.util.concurrent.Callable;

public final class Fetcher {
    public final Callable<?> source;

    public Fetcher(Callable<?> source) {
        this.source = source;
    }

    public Object fetch() throws Exception {
        return source.call();
    }
}
