/*
 * An output surface and the completer finished when it closes.
 */
package processing;

import future.FutureCompleter;

public final class OutputSurface {
    public FutureCompleter closeCompleter;
}
