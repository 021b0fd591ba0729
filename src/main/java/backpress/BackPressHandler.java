/*
 * A back-press callback bound to its dispatcher.
 */
package backpress;

public final class BackPressHandler {
    public final BackPressDispatcher dispatcher;

    public BackPressHandler(BackPressDispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }
}
