/*
 * Stand-in for androidx.media3, which no registry serves: bytes to read or write, and how many of them are in use.
 */
package androidx.media3.common.util;

public final class ParsableByteArray {
    public final byte[] data;
    public final int limit;

    public ParsableByteArray(byte[] data) {
        this.data = data;
        this.limit = data.length;
    }
}
