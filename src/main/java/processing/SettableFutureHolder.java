/*
 * Holds the completer of a future that is set from outside.
 */
package processing;

import future.FutureCompleter;

public final class SettableFutureHolder {
    public FutureCompleter completer;
}
