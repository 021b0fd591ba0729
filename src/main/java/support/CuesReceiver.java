/*
 * Collects the subtitle cues it receives, in order.
 */
package support;

import androidx.media3.extractor.text.CuesWithTiming;

import java.util.ArrayList;
import java.util.List;

public final class CuesReceiver {
    public final List<CuesWithTiming> received = new ArrayList<>();

    public void receive(CuesWithTiming cues) {
        received.add(cues);
    }
}
