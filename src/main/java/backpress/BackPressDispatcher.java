/*
 * Holds the action meant for a back press; DeferredTask wraps it in a BackPressHandler. Nothing here
 * runs the action.
 */
package backpress;

public final class BackPressDispatcher {
    public final Runnable onBack;

    public BackPressDispatcher(Runnable onBack) {
        this.onBack = onBack;
    }
}
