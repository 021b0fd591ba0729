/*
 * Stand-in for androidx.media3, which no registry serves: the consumer that gets each buffer once its presentation time is due.
 */
package androidx.media3.container;

import androidx.media3.common.util.ParsableByteArray;

public final class ReorderingBufferQueue {
    public interface OutputConsumer {
        void consume(long presentationTimeUs, ParsableByteArray data);
    }
}
