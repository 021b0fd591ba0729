/*
 * Receives one operation outcome: either a success value, or error data with a message.
 */
package app.channel.request;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Output sink for an operation's success value or error.
 */
public interface ResultSink {
    void success(@Nullable Object data);
    void error(@Nullable Object data, @NonNull String message);
}
