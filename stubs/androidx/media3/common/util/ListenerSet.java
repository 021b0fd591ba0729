/*
 * Stand-in for androidx.media3, which no registry serves: the event sent to each listener when an iteration over the set finishes.
 */
package androidx.media3.common.util;

import androidx.media3.common.FlagSet;

public final class ListenerSet {
    public interface IterationFinishedEvent {
        void invoke(Object listener, FlagSet flags);
    }
}
