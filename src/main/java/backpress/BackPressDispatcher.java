/*
 * Handles a back press by running the action it was given.
 */
package backpress;

public final class BackPressDispatcher {
    public final Runnable onBack;

    public BackPressDispatcher(Runnable onBack) {
        this.onBack = onBack;
    }
}
