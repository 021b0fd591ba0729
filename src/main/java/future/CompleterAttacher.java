/*
 * Given a fresh completer, stores it or starts the work that completes it, and returns a label.
 */
package future;

import androidx.annotation.NonNull;

public interface CompleterAttacher {
    Object attach(@NonNull FutureCompleter completer);
}
