/*
 * Maps one value to another.
 */
package mapping;

public interface ValueMapper {
    Object map(Object input);
}
