/*
 * Starts asynchronous work for an input and gives back its future.
 */
package core;

import java.util.function.Function;

public final class FutureProvider {
    public final Function<Object, Object> body;

    public FutureProvider(Function<Object, Object> body) {
        this.body = body;
    }

    public Object invoke(Object input) {
        return body.apply(input);
    }
}
