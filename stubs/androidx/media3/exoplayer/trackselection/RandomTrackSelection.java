/*
 * Stand-in for androidx.media3, which no registry serves: picks one of the defined tracks at random; Factory.createSelection builds it from a definition.
 */
package androidx.media3.exoplayer.trackselection;

import java.util.Random;

public final class RandomTrackSelection implements ExoTrackSelection {
    private final int selectedIndex;

    RandomTrackSelection(ExoTrackSelection.Definition definition, Random random) {
        this.selectedIndex = definition.tracks[random.nextInt(definition.tracks.length)];
    }

    @Override
    public int getSelectedIndex() {
        return selectedIndex;
    }

    public static final class Factory {
        private final Random random;

        public Factory(Random random) {
            this.random = random;
        }

        public static ExoTrackSelection createSelection(Factory factory, ExoTrackSelection.Definition definition) {
            return new RandomTrackSelection(definition, factory.random);
        }
    }
}
