/*
 * Turns an input into a future result.
 */
package transform;

import async.FutureResult;

public interface AsyncTransform {
    FutureResult apply(Object input);
}
