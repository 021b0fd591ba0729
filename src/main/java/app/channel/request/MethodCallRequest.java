/*
 * Exposes a Flutter MethodCall as an Operation. The method name and arguments come straight from
 * the call. The outcome is written at once to the call's Result through a ResultWrapper, instead
 * of being buffered for a batch response.
 */
package app.channel.request;

import androidx.annotation.NonNull;

import core.Operation;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/**
 * Operation backed by a {@link MethodCall}; the outcome is written to the call's
 * {@link MethodChannel.Result}.
 */
public final class MethodCallRequest extends Operation {

    public final MethodCall call;
    public final ResultWrapper resultSink;

    public MethodCallRequest(@NonNull MethodCall methodCall, @NonNull MethodChannel.Result result) {
        super(1);
        this.call = methodCall;
        this.resultSink = new ResultWrapper(result);
    }

    @Override
    public final Object getArgument(@NonNull String key) {
        return call.argument(key);
    }

    @Override
    public final boolean hasTransactionId() {
        // Checks that the key is present, so a transactionId sent as null still counts as present.
        return call.hasArgument("transactionId");
    }

    @Override
    public final String getMethod() {
        return call.method;
    }

    @Override
    public final ResultSink getResultSink() {
        return resultSink;
    }
}
