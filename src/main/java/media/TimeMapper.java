/*
 * Converts a media time in microseconds by adding a fixed offset.
 */
package media;

public final class TimeMapper {
    public final long offsetUs;

    public TimeMapper(long offsetUs) {
        this.offsetUs = offsetUs;
    }

    public Object convert(Long timeUs) {
        return timeUs + offsetUs;
    }
}
