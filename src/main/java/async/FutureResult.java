/*
 * A future that an asynchronous step gives back; it completes once, with a value or a failure.
 */
package async;

import java.util.concurrent.CompletableFuture;

public class FutureResult extends CompletableFuture<Object> {
}
