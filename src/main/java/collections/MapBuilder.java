/*
 * Builds a map from key-value entries, keeping their order; a later entry replaces an earlier one
 * with the same key.
 */
package collections;

import java.util.LinkedHashMap;
import java.util.Map;

import lang.KeyValue;

public final class MapBuilder {
    private MapBuilder() {}

    public static Map<String, Object> of(KeyValue[] entries) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (KeyValue entry : entries) {
            map.put(entry.key, entry.value);
        }
        return map;
    }
}
