/*
 * Stand-in for androidx.media3, which no registry serves: notifyEvents tells one listener the events of one iteration of the player's listener set.
 */
package androidx.media3.common;

public class SimpleBasePlayer implements Player {
    public static void notifyEvents(SimpleBasePlayer player, Player.Listener listener, FlagSet events) {
        listener.onEvents(player, events);
    }
}
