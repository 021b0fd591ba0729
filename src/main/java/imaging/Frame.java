/*
 * One image from a reader, with its timestamp.
 */
package imaging;

public final class Frame {
    public final long timestampNs;

    public Frame(long timestampNs) {
        this.timestampNs = timestampNs;
    }
}
