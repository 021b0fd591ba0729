/*
 * Stand-in for androidx.media3, which no registry serves: converts a seek time to the target value the binary search looks for.
 */
package androidx.media3.extractor;

public final class BinarySearchSeeker {
    public interface SeekTimestampConverter {
        long timeUsToTargetTime(long timeUs);
    }
}
