/*
 * The one value an action returns when it has nothing else to give back.
 */
package lang;

public final class Done {
    public static final Done VALUE = new Done();

    private Done() {}

    @Override
    public String toString() {
        return "Done";
    }
}
