/*
 * Stand-in for the Flutter embedding, which no registry serves: a visitor over views, and isInstanceOfAny, the test whether a view is of one of the given classes.
 */
package io.flutter.util;

import android.view.View;

public final class ViewUtils {
    public interface ViewVisitor {
        boolean run(View view);
    }

    private ViewUtils() {}

    public static boolean isInstanceOfAny(Class[] types, View view) {
        for (Class type : types) {
            if (type.isInstance(view)) {
                return true;
            }
        }
        return false;
    }
}
