/*
 * Stand-in for androidx.media3, which no registry serves: outputCaptionSample keeps each caption sample with its time, as the extractor's output.
 */
package androidx.media3.extractor.mp4;

import androidx.media3.common.util.ParsableByteArray;

import java.util.LinkedHashMap;
import java.util.Map;

public final class FragmentedMp4Extractor {
    public final Map<Long, byte[]> captionSamples = new LinkedHashMap<>();

    public static void outputCaptionSample(FragmentedMp4Extractor extractor, long presentationTimeUs, ParsableByteArray data) {
        extractor.captionSamples.put(presentationTimeUs, java.util.Arrays.copyOf(data.data, data.limit));
    }
}
