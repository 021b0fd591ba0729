/*
 * Stand-in for androidx.media3, which no registry serves: outputCues keeps each parsed cue group as the extractor's output.
 */
package androidx.media3.extractor.text;

import java.util.ArrayList;
import java.util.List;

public final class SubtitleExtractor {
    public final List<CuesWithTiming> output = new ArrayList<>();

    public static void outputCues(SubtitleExtractor extractor, CuesWithTiming cues) {
        extractor.output.add(cues);
    }
}
