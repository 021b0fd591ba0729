/*
 * The capture status values, in ordinal order; values(n) gives the first n of them.
 */
package camera2;

public final class EnumValues {
    private EnumValues() {}

    public static Integer[] values(int count) {
        Integer[] values = new Integer[count];
        for (int i = 0; i < count; i++) {
            values[i] = i;
        }
        return values;
    }
}
