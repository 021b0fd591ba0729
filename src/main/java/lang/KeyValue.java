/*
 * One key and its value, as handed to MapBuilder.of.
 */
package lang;

public final class KeyValue {
    public final String key;
    public final Object value;

    public KeyValue(String key, Object value) {
        this.key = key;
        this.value = value;
    }
}
