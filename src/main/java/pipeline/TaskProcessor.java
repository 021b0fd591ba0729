/*
 * Processes one capture task: it can be aborted or finished, reports failures to its listener and
 * queues tasks to retry.
 */
package pipeline;

import imaging.CaptureException;

import java.util.ArrayDeque;
import java.util.Deque;

public final class TaskProcessor {
    public final CaptureTask task;
    public boolean aborted;
    public boolean finished;
    public final FailureListener failureListener = new FailureListener();
    public final RetryQueue retryQueue = new RetryQueue();

    public TaskProcessor(CaptureTask task) {
        this.task = task;
    }

    public void finish() {
        finished = true;
    }

    public static final class FailureListener {
        public CaptureException lastFailure;

        public void onFailure(CaptureException failure) {
            lastFailure = failure;
        }
    }

    public static final class RetryQueue {
        public final Deque<CaptureTask> tasks = new ArrayDeque<>();

        public void enqueue(CaptureTask task) {
            tasks.add(task);
        }
    }
}
