/*
 * List helpers.
 */
package support;

import java.util.ArrayList;
import java.util.List;

public final class ListHelpers {
    private ListHelpers() {}

    public static List<Object> transform(List<?> list, ElementMapper mapper) {
        // The output list is presized to the input length and keeps the input order, with one
        // mapper call per element.
        List<Object> out = new ArrayList<>(list.size());
        for (Object element : list) {
            out.add(mapper.map(element));
        }
        return out;
    }
}
