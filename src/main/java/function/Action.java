/*
 * A deferred piece of work: invoke runs it and returns what it produced.
 */
package function;

public interface Action {
    Object invoke();
}
