/*
 * Stand-in for androidx.media3, which no registry serves: takes one value.
 */
package androidx.media3.common.util;

public interface Consumer {
    void accept(Object value);
}
