/*
 * One pipeline step, chosen by kind: 15 fetches from a Fetcher and completes the completer with
 * the value or the error; any other kind fails a CaptureTask with the given exception.
 */
package pipeline;

import cameracore.Fetcher;

import future.FutureCompleter;

public final class PipelineTask implements Runnable {
    public final int kind;
    public final Object first;
    public final Object second;

    public PipelineTask(int kind, Object first, Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public void run() {
        switch (kind) {
            case 15: {
                FutureCompleter completer = (FutureCompleter) second;
                try {
                    completer.set(((Fetcher) first).fetch());
                } catch (Exception e) {
                    completer.setException(e);
                }
                return;
            }
            default:
                ((CaptureTask) first).completer.setException((Throwable) second);
        }
    }
}
