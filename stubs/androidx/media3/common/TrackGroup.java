/*
 * Stand-in for androidx.media3, which no registry serves: a group of tracks of the same content.
 */
package androidx.media3.common;

public final class TrackGroup {
    public final int length;

    public TrackGroup(Object... formats) {
        this.length = formats.length;
    }
}
