/*
 * The capture request an image acquirer is waiting on: its id and its processor.
 */
package pipeline;

public final class TaskHolder {
    public final int id;
    public final TaskProcessor processor;

    public TaskHolder(int id, TaskProcessor processor) {
        this.id = id;
        this.processor = processor;
    }
}
