/*
 * Stand-in for androidx.media3, which no registry serves: a function from one value to another.
 */
package androidx.media3.common;

public interface b_2 {
    Object apply(Object input);
}
