/*
 * String joining.
 */
package cameracore;

public final class StringUtil {
    private StringUtil() {}

    /**
     * A null argument is joined as the text "null", not skipped.
     */
    public static String concat(String first, String second) {
        return first + second;
    }
}
