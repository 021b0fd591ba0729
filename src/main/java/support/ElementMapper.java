/*
 * Applies a CollectionTransform to each element with one fixed stack.
 */
package support;

public final class ElementMapper {
    public final CollectionTransform transform;
    public final Object stack;

    public ElementMapper(CollectionTransform transform, Object stack) {
        this.transform = transform;
        this.stack = stack;
    }

    public Object map(Object element) {
        return transform.apply(stack, element);
    }
}
