/*
 * Stand-in for androidx.media3, which no registry serves: a player and the listener told of the events that changed it.
 */
package androidx.media3.common;

public interface Player {
    interface Listener {
        void onEvents(Player player, FlagSet events);
    }
}
