/*
 * Lets operations report through ResultSink without knowing about the Flutter channel. Success
 * data passes through unchanged, and errors become a channel error.
 */
package app.channel.request;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.flutter.plugin.common.MethodChannel;

/**
 * Wraps a {@link MethodChannel.Result} as a {@link ResultSink}; errors are reported
 * with the {@code sqlite_error} code.
 */
public final class ResultWrapper implements ResultSink {
    public final MethodChannel.Result result;

    public ResultWrapper(@NonNull MethodChannel.Result result) {
        this.result = result;
    }

    @Override
    public final void success(@Nullable Object data) {
        result.success(data);
    }

    @Override
    public final void error(@Nullable Object data, @NonNull String message) {
        // The error code is fixed, the sink's message becomes the channel message, and the sink's
        // data becomes the error details.
        result.error("sqlite_error", message, data);
    }
}
