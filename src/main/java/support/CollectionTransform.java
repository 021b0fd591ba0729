/*
 * Transforms one element of a collection, given the stack it belongs to.
 */
package support;

import java.util.function.BiFunction;

public final class CollectionTransform {
    public final BiFunction<Object, Object, Object> body;

    public CollectionTransform(BiFunction<Object, Object, Object> body) {
        this.body = body;
    }

    public Object apply(Object stack, Object element) {
        return body.apply(stack, element);
    }
}
