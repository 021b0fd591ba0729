/*
 * A still-capture request's callback: it carries the completer that the capture's outcome
 * completes.
 */
package camera2;

import future.FutureCompleter;

public final class CaptureCallback {
    public final int kind;
    public final FutureCompleter completer;

    public CaptureCallback(int kind, FutureCompleter completer) {
        this.kind = kind;
        this.completer = completer;
    }
}
