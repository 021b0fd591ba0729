/*
 * Stand-in for androidx.media3, which no registry serves: the factory for an adaptive selection from a definition.
 */
package androidx.media3.exoplayer.trackselection;

public final class TrackSelectionUtil {
    public interface AdaptiveTrackSelectionFactory {
        ExoTrackSelection createAdaptiveTrackSelection(ExoTrackSelection.Definition definition);
    }
}
