/*
 * Builds, once at class load, an int table indexed by the ordinals of EnumValues.values(9). Each
 * listed ordinal gets a 1-based position; for example, ordinal 6 gets 3, and ordinals 2 to 5 get 4
 * to 7. Any slot that is not assigned stays 0.
 */
package app.channel.util;

import camera2.EnumValues;

/**
 * Lookup table from value ordinals to switch positions.
 */
public abstract class StatusCodeMap {
    public static final int[] SWITCH_MAP;

    static {
        // The table needs at least nine entries. A shorter values array throws
        // ArrayIndexOutOfBoundsException, which the NoSuchFieldError catches do not handle.
        int[] map = new int[EnumValues.values(9).length];
        try {
            map[0] = 1;
        } catch (NoSuchFieldError ignored) {}
        try {
            map[1] = 2;
        } catch (NoSuchFieldError ignored) {}
        try {
            map[6] = 3;
        } catch (NoSuchFieldError ignored) {}
        try {
            map[2] = 4;
        } catch (NoSuchFieldError ignored) {}
        try {
            map[3] = 5;
        } catch (NoSuchFieldError ignored) {}
        try {
            map[4] = 6;
        } catch (NoSuchFieldError ignored) {}
        try {
            map[5] = 7;
        } catch (NoSuchFieldError ignored) {}
        try {
            map[7] = 8;
        } catch (NoSuchFieldError ignored) {}
        try {
            map[8] = 9;
        } catch (NoSuchFieldError ignored) {}
        SWITCH_MAP = map;
    }
}
