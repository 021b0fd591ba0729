/*
 * A list read by index.
 */
package cameracore;

import java.util.List;

public final class IndexedSource {
    public final List<?> items;

    public IndexedSource(List<?> items) {
        this.items = items;
    }

    /**
     * An index below zero, or one not below the list's size, throws IndexOutOfBoundsException.
     */
    public Object get(int index) {
        return items.get(index);
    }
}
