/*
 * Session options, kept by key.
 */
package cameracore;

import java.util.HashMap;
import java.util.Map;

public final class KeyValueStore {
    public final Map<String, Object> values = new HashMap<>();
}
