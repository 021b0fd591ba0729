/*
 * The request contract an operation reads: its method, its arguments, whether it carries a
 * transaction id, whether it uses the legacy protocol, and the sink its outcome goes to.
 */
package core;

import androidx.annotation.NonNull;

import app.channel.request.ResultSink;

public abstract class Operation {
    public final int kind;

    protected Operation(int kind) {
        this.kind = kind;
    }

    public abstract Object getArgument(@NonNull String key);

    public abstract boolean hasTransactionId();

    public abstract String getMethod();

    public abstract ResultSink getResultSink();

    public boolean isLegacy() {
        return false;
    }
}
