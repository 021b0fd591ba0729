/*
 * Stand-in for androidx.media3, which no registry serves: supportedTracks lists the indexes of a group's tracks whose format support reaches the parameters'
 * minimum.
 */
package androidx.media3.exoplayer.trackselection;

import androidx.media3.common.TrackGroup;

import java.util.ArrayList;
import java.util.List;

public final class DefaultTrackSelector {
    public static final class TrackInfo {
        public interface Factory {
            List create(int rendererIndex, TrackGroup group, int[] formatSupport);
        }
    }

    public static final class Parameters {
        public final int minFormatSupport;

        public Parameters(int minFormatSupport) {
            this.minFormatSupport = minFormatSupport;
        }
    }

    private DefaultTrackSelector() {}

    public static List supportedTracks(Parameters parameters, int rendererIndex, TrackGroup group, int[] formatSupport) {
        List<Integer> tracks = new ArrayList<>();
        for (int i = 0; i < group.length; i++) {
            if (formatSupport[i] >= parameters.minFormatSupport) {
                tracks.add(i);
            }
        }
        return tracks;
    }
}
