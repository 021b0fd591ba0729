/*
 * The activity, when there is one, and the context to fall back on.
 */
package pipeline;

public final class ContextSource {
    public final Object activity;
    public final Object context;

    public ContextSource(Object activity, Object context) {
        this.activity = activity;
        this.context = context;
    }
}
